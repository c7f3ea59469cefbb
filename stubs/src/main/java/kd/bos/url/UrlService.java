// Stand-in for the platform's URL service: the download address of a file-service path.
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        return "/attachment/download.do?path=" + path;
    }
}
