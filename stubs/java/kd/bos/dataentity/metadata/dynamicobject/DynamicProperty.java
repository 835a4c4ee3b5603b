// Stand-in for the platform's field metadata: a field's name, caption, kind and target.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    public enum Kind { TEXT, LOCALE, INT, LONG, DECIMAL, DATE, BOOLEAN, REF, MULREF, ENTRY, ANY }

    private final String name;
    private final Kind kind;
    private final LocaleString displayName;
    private final String refEntity;
    private final String refEntityField;
    private Integer scale;
    private DynamicObjectType itemType;
    private String linkTable;
    private String linkParent;

    public DynamicProperty(String name, Kind kind, String displayName, String refEntity, String refEntityField) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.refEntity = refEntity;
        this.refEntityField = refEntityField;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public Kind getKind() {
        return kind;
    }

    /** Target entity of a ref or mulref field; null when it is given by another field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** Field whose value names the target entity (e.g. counterparty by counterpartytype). */
    /** Decimal places a decimal field keeps, as its column does; null keeps the value's own. */
    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public String getRefEntityField() {
        return refEntityField;
    }

    /** Row type of an entry, or the link-row type of a multi-reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Entity whose records are this entry's rows, linked by their parent field; null for rows kept inline. */
    public String getLinkTable() {
        return linkTable;
    }

    /** Field of a linked row holding its header's id. */
    public String getLinkParent() {
        return linkParent;
    }

    public void setLink(String linkTable, String linkParent) {
        this.linkTable = linkTable;
        this.linkParent = linkParent;
    }

    public boolean isCollection() {
        return kind == Kind.ENTRY || kind == Kind.MULREF;
    }
}
