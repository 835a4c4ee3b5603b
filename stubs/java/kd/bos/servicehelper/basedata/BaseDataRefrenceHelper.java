// Stand-in for the platform's reference check: searches the stored records of every entity for
// ref, mulref and entry fields pointing at a pk.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.host.DataStore;
import kd.bos.host.Metadata;
import kd.bos.host.Values;

public final class BaseDataRefrenceHelper {
    private BaseDataRefrenceHelper() {
    }

    public static boolean isRefrenced(String entity, Object pk) {
        return !getAllRefs(entity, pk).isEmpty();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        Object key = DataStore.key(Metadata.entity(entity), pk);
        if (key == null) {
            return refs;
        }
        for (String refEntity : DataStore.get().entities()) {
            DynamicObjectType type = Metadata.entity(refEntity);
            for (Map<String, Object> record : DataStore.get().records(refEntity)) {
                boolean self = refEntity.equalsIgnoreCase(entity) && Values.same(record.get("id"), key);
                if (!self && references(type, record, entity, key)) {
                    refs.add(new BaseDataRefenceKey(refEntity, record.get("id")));
                }
            }
        }
        return refs;
    }

    @SuppressWarnings("unchecked")
    private static boolean references(DynamicObjectType type, Map<String, Object> record, String entity, Object key) {
        for (DynamicProperty property : type.getProperties().values()) {
            Object value = record.get(property.getName().toLowerCase(Locale.ROOT));
            if (value == null) {
                continue;
            }
            if (property.getKind() == Kind.ENTRY) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    if (references(property.getItemType(), row, entity, key)) {
                        return true;
                    }
                }
            } else if (property.getKind() == Kind.REF || property.getKind() == Kind.MULREF) {
                String target = property.getRefEntity() != null ? property.getRefEntity()
                        : Values.toText(record.get(property.getRefEntityField().toLowerCase(Locale.ROOT)));
                if (entity.equalsIgnoreCase(target)) {
                    for (Object id : property.getKind() == Kind.REF ? java.util.Collections.singletonList(value) : (List<Object>) value) {
                        if (Values.same(id, key)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
