// Stand-in for the platform's attachment service: a download address of a file tied to an entity and permission item.
package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.url.UrlService;

public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return UrlService.getAttachmentFullUrl(param.getPath()) + "&entityNum=" + param.getEntityNum()
            + "&permItem=" + URLEncoder.encode(param.getPermItem(), StandardCharsets.UTF_8) + "&pkId=" + param.getPkId();
    }
}
