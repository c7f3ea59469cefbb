// Stand-in for the platform's grid configuration row: one column's saved grid settings.
package kd.bos.entity.operate;

public class GridConfigurationRow {
}
