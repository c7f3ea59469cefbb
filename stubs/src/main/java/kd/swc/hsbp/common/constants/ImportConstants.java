// Replacement for the maker's import constants: the message for an uploaded file that is not the template.
package kd.swc.hsbp.common.constants;

import kd.bos.dataentity.resource.ResManager;

public final class ImportConstants {

    private ImportConstants() {
    }

    public static String IMPORT_TEMPLATE_ERROR() {
        return ResManager.loadKDString("上传失败，导入模板格式错误。", "ImportConstants_0", "swc-hsbp-common");
    }
}
