// Replacement for the maker's org-tree entities: the entity number of each kind of org structure table.
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {

    ORG_TEAM_STRUCT("hbp_orgteamstruct");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
