// Stand-in for the platform's stored value of a multilingual field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    public boolean isEmpty() {
        return getLocaleValue() == null || getLocaleValue().trim().isEmpty();
    }
}
