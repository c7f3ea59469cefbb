// Stand-in for the platform's data entity base: an entity of the data layer, known by its primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
