// Stand-in for the host platform (not the real kd.bos API): the string cache of one open page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
