// Stand-in for the host platform (not the real kd.bos API): what the forms host reads of a form's metadata/<number>.json besides its entity: display name, app, plug-ins,
// list plug-ins ("listPlugins", for the form's list page) and controls ("controls": {key: type or {"type", "operation",
// "items", "entry"}}; types button, label, image, rate, richtext, tab, progressbar, combo, entrygrid, operationcolumn;
// "operation" is the operation a click on the control runs, the items of an operation column are its operation keys and
// "entry" its grid). A form without a number or metadata is an empty page.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

final class FormMeta {

    final String displayName;

    final String appId;

    final List<String> plugins = new ArrayList<>();

    final List<String> listPlugins = new ArrayList<>();

    final JSONObject controls;

    /** The form's entity (fields and entries), null for an empty page. */
    final MainEntityType type;

    private FormMeta(JSONObject json, MainEntityType type) {
        this.displayName = json.getString("displayName");
        this.appId = json.getString("appId");
        this.controls = json.getJSONObject("controls") == null ? new JSONObject(true) : json.getJSONObject("controls");
        if (json.getJSONArray("plugins") != null) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        if (json.getJSONArray("listPlugins") != null) {
            listPlugins.addAll(json.getJSONArray("listPlugins").toJavaList(String.class));
        }
        this.type = type;
    }

    static FormMeta load(String number) {
        JSONObject json = number == null ? null : EntityMetadataCache.readMetadata(number);
        if (json == null) {
            return new FormMeta(new JSONObject(), null);
        }
        return new FormMeta(json, EntityMetadataCache.getDataEntityType(number));
    }
}
