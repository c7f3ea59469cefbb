// Stand-in for the platform's list column interface: a column a list shows, bound to a field of its entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getListFieldKey();

    LocaleString getCaption();
}
