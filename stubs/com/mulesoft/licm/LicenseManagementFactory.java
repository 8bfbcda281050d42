// Stand-in for the Mule Enterprise licence manager, which cannot be had here. It always refuses:
// no licence is ever valid, so a connector behind the licence check never initialises.
package com.mulesoft.licm;

public class LicenseManagementFactory
{

    public static final String MULE_EE = "mule-ee";

    private static final LicenseManagementFactory INSTANCE = new LicenseManagementFactory();

    public static LicenseManagementFactory getInstance()
    {
        return INSTANCE;
    }

    public LicenseManager createLicenseManager(String product)
    {
        return new LicenseManager();
    }

    public static class LicenseManager
    {

        public void validate(String product) throws Exception
        {
            throw new Exception("No valid " + product + " license installed");
        }
    }
}
