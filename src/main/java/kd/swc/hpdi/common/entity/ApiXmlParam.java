package kd.swc.hpdi.common.entity;

/**
 * One parameter of a collaboration API's XML description: its key, name, type and the entity the
 * queried field belongs to.
 */
public class ApiXmlParam {

    private final String key;
    private final String name;
    private final String type;
    private final String queryFieldRelEntity;

    public ApiXmlParam(String key, String name, String type, String queryFieldRelEntity) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.queryFieldRelEntity = queryFieldRelEntity;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getQueryFieldRelEntity() {
        return queryFieldRelEntity;
    }
}
