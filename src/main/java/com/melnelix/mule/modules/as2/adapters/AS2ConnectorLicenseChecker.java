/*
 * Blocks connector start-up unless a Mule Enterprise licence is present: initialise() validates
 * the licence first, and only then hands over to the rest of the adapter chain.
 */
package com.melnelix.mule.modules.as2.adapters;

import com.mulesoft.licm.LicenseManagementFactory;

import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.i18n.MessageFactory;

/**
 * The outermost adapter: it initialises the connector only when the Mule runtime holds a Mule
 * Enterprise licence.
 */
public class AS2ConnectorLicenseChecker extends AS2ConnectorInjectionAdapter {

    public static final String LICENSE_MESSAGE = "The AS2 connector requires a valid Mule Enterprise license";

    @Override
    public void initialise() throws InitialisationException {
        // This check runs first, so a failed check throws before any superclass initialisation
        // happens.
        checkMuleLicense();
        super.initialise();
    }

    private void checkMuleLicense() throws InitialisationException {
        try {
            LicenseManagementFactory.getInstance().createLicenseManager(LicenseManagementFactory.MULE_EE)
                    .validate(LicenseManagementFactory.MULE_EE);
        } catch (Exception e) {
            // Any failure during licence lookup or validation, whatever its type, becomes an
            // InitialisationException that carries this fixed message and the cause.
            throw new InitialisationException(MessageFactory.createStaticMessage(LICENSE_MESSAGE), e, this);
        }
    }

}
