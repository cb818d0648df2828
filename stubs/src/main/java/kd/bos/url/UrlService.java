// Stand-in for the host platform (not the real kd.bos API): the server's addresses.
// Setting: stub.domain.url - the domain context URL (default http://localhost:8080/ierp).
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("stub.domain.url", "http://localhost:8080/ierp");
    }

    /** A stored image path as a full URL; a path that already is one is kept. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
