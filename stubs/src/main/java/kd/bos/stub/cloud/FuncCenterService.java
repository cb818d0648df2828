// Stand-in for the cloud content centre (not the real service): function availability - a function listed in the
// catalogue's functions.json as {"<funcId>": {"enable": 0, "msg": "..."}} is off, any other is on.
package kd.bos.stub.cloud;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class FuncCenterService {

    public JSONObject obtainFunc(Map<String, Object> params) {
        JSONObject functions = Catalogue.read("functions.json");
        JSONObject func = functions == null ? null : functions.getJSONObject(String.valueOf(params.get("funcId")));
        JSONObject data = new JSONObject();
        data.put("enable", func == null ? 1 : func.getIntValue("enable"));
        data.put("msg", func == null ? null : func.getString("msg"));
        return Catalogue.ok(data);
    }
}
