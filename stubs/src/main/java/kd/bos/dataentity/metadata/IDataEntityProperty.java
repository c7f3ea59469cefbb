// Stand-in for the platform's data-entity property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    @Override
    String getName();

    /** The stored column of the field; empty for a field that is not stored. */
    default String getAlias() {
        return getName();
    }

    /** This property's value on a data entity of its type. */
    default Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }
}
