// Stand-in for the platform's metadata category: entity or form metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity,
    Form
}
