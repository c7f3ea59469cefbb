// Replacement for the maker's import service interface of a form plug-in: the template and import events.
package kd.swc.hsbp.formplugin.imports;

import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public interface IDataPort {

    default void onGetImportConfig(OnGetImportConfigEvent evt) {
    }

    default void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
    }

    default void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
    }

    default void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    default void afterDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    default void onValidateTemplate(DataImportEvent evt) {
    }

    default void dataImport(DataImportEvent evt) {
    }

    default void afterImport(DataImportEvent evt) {
    }
}
