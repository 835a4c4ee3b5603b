// Stand-in for the platform's reference-data provider: fills the references of built objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

@FunctionalInterface
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objects, DynamicObjectType type);
}
