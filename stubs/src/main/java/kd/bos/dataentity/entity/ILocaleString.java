// Stand-in for the host platform (not the real kd.bos API): a text kept per language code.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();
}
