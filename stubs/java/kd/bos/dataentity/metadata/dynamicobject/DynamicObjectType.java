// Stand-in for the platform's object type: an entity, an entry row or a flat query row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean textId;

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** True when the primary key is a text (as the bill types, whose id is their number). */
    public boolean isTextId() {
        return textId;
    }

    public void setTextId(boolean textId) {
        this.textId = textId;
    }
}
