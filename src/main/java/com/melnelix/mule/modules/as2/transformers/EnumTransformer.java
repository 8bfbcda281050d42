/*
 * Converts a String payload into a constant of one fixed enum class by exact name lookup, and each
 * nested subclass only binds the constructor to one enum type. The constructor declares String as
 * the only source type and the enum as the return type, so Mule can pick the transformer when a
 * string must become that enum. The weighting starts above the default so it outranks
 * default-weighted discoverable transformers for the same conversion.
 */
package com.melnelix.mule.modules.as2.transformers;

import com.melnelix.mule.modules.as2.common.ContentTransferEncodingEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.common.RequestReceipt;

import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Turns the text of an enumerated send or receive setting into its constant, e.g. "signed" into
 * RequestReceipt.signed. The subclasses below are registered through the connector's
 * registry-bootstrap.properties.
 */
public abstract class EnumTransformer extends AbstractTransformer implements DiscoverableTransformer {

    private final Class enumType;
    /**
     * One above the default, so among discovered String-to-enum transformers this one ranks higher
     * unless setPriorityWeighting changes it.
     */
    private int weighting = DiscoverableTransformer.DEFAULT_PRIORITY_WEIGHTING + 1;

    protected EnumTransformer(Class enumType) {
        this.enumType = enumType;
        registerSourceType(DataTypeFactory.STRING);
        setReturnDataType(DataTypeFactory.create(enumType));
        // The name is derived from the enum, e.g. MicAlgorithmEnum gives
        // "MicAlgorithmEnumTransformer".
        setName(enumType.getSimpleName() + "Transformer");
    }

    @Override
    protected Object doTransform(Object src, String encoding) {
        // Enum.valueOf matches the constant name exactly, case included; text that names no
        // constant throws IllegalArgumentException.
        return Enum.valueOf(enumType, (String) src);
    }

    @Override
    public int getPriorityWeighting() {
        return weighting;
    }

    @Override
    public void setPriorityWeighting(int weighting) {
        this.weighting = weighting;
    }

    public static class ContentTransferEncodingEnumTransformer extends EnumTransformer {
        public ContentTransferEncodingEnumTransformer() {
            super(ContentTransferEncodingEnum.class);
        }
    }

    public static class MicAlgorithmEnumTransformer extends EnumTransformer {
        public MicAlgorithmEnumTransformer() {
            super(MicAlgorithmEnum.class);
        }
    }

    public static class MicAlgorithmOptionEnumTransformer extends EnumTransformer {
        public MicAlgorithmOptionEnumTransformer() {
            super(MicAlgorithmOptionEnum.class);
        }
    }

    public static class RequestReceiptTransformer extends EnumTransformer {
        public RequestReceiptTransformer() {
            super(RequestReceipt.class);
        }
    }
}
