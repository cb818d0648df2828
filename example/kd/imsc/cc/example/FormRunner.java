/*
 * Runs one page from the command line and prints what it shows after each user action. main reads
 * the options and custom parameters that come before the first action into a show parameter,
 * saving any --data records as it meets them. It then opens the page, either directly or from a
 * captioned parent page, and applies each remaining argument as an action. current walks the tree
 * of opened pages down to the newest page that is still open, so each action lands there. After
 * each action the page that took it is printed, and the new current page is printed too if it is a
 * different one.
 */
package kd.imsc.cc.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: opens one of the project's pages through the stand-in host, as the platform would, performs the user's
 * actions and prints what the page shows after each step.
 * <pre>
 * FormRunner &lt;formId&gt; [options] [param=text | param:=json]... [action]...
 * options:  --parent        open the page from a parent page (whose close callback gets what the page returns)
 *           --list          open the list of the bill formId
 *           --data=&lt;file&gt;  first save the records of a JSON file {"entity": [records]} (entries as lists of rows)
 *           --filter=&lt;property&gt;=&lt;value&gt;  a filter the list starts with (property = value)
 * actions (on the page the user is on, the last one opened and still open):
 *   click:&lt;key&gt;  set:&lt;field&gt;=&lt;text&gt;  set:&lt;field&gt;@&lt;row&gt;=&lt;text&gt;  row:&lt;entry&gt;:&lt;row&gt;  link:&lt;entry&gt;:&lt;field&gt;:&lt;row&gt;
 *   tick:&lt;entry&gt;:&lt;row&gt;,&lt;row&gt;  op:&lt;operation&gt;  answer:Yes|No|Cancel  open:&lt;row&gt;:edit|view  close
 *   page:&lt;index from 0&gt;:&lt;size&gt; (another page of a list)
 * </pre>
 */
public class FormRunner {

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: FormRunner <formId> [--parent] [--list] [--filter=<property>=<value>] [--data=<file>] [param=text|param:=json]... [action]...");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        boolean withParent = false;
        // args[0] is always the form id, so parsing starts at 1. The loop stops at the first
        // argument isAction accepts, and i keeps that position so the action loop below continues
        // from it.
        int i = 1;
        for (; i < args.length && !isAction(args[i]); i++) {
            String arg = args[i];
            if ("--parent".equals(arg)) {
                withParent = true;
            } else if ("--list".equals(arg)) {
                // From here on the parameter is a list over the bos_list template for bill
                // args[0]. It is handed the custom parameters gathered so far, and later param
                // arguments go onto the list parameter.
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(args[0]);
                list.setCustomParams(parameter.getCustomParams());
                parameter = list;
            } else if (arg.startsWith("--filter=") && parameter instanceof ListShowParameter) {
                // The text is split at its first '=', so --filter=billstatus=C adds the filter
                // billstatus = "C". The branch applies only once --list has been seen; before
                // that, the argument falls through to the plain param branch.
                String filter = arg.substring("--filter=".length());
                ((ListShowParameter) parameter).getListFilterParameter().getQFilters().add(new QFilter(
                        filter.substring(0, filter.indexOf('=')), "=", filter.substring(filter.indexOf('=') + 1)));
            } else if (arg.startsWith("--data=")) {
                saveRecords(arg.substring("--data=".length()));
            } else if (arg.contains(":=")) {
                // ':=' is tested before the plain '=' form because a JSON argument also contains
                // '='. For example, ids:=[1,2] stores a parsed JSON array, while name=abc stores
                // the text "abc".
                parameter.setCustomParam(arg.substring(0, arg.indexOf(":=")), JSON.parse(arg.substring(arg.indexOf(":=") + 2)));
            } else {
                parameter.setCustomParam(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        // A list parameter already has its form id (bos_list) and its bill id, so only a plain
        // form takes args[0] as its form id.
        if (!(parameter instanceof ListShowParameter)) {
            parameter.setFormId(args[0]);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BillView root;
        // With --parent, a captioned form opens first as root and the page is shown from it with a
        // close callback, so what the page returns on close reaches that callback. root stays the
        // parent page and current() finds the page beneath it.
        if (withParent) {
            FormShowParameter desk = new FormShowParameter();
            desk.setCaption("parent page");
            root = BillView.open(desk);
            parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin(), "example"));
            root.showForm(parameter);
        } else {
            root = BillView.open(parameter);
        }
        // Echoes the form id and the options consumed by the parsing loop, which are args[0] up to
        // but not including args[i].
        System.out.println("> open " + String.join(" ", Arrays.copyOfRange(args, 0, i)));
        // Prints root and every page opened while opening it, parent first, depth-first.
        printAll(root);
        for (; i < args.length; i++) {
            // current() is looked up again for every action because the previous action may have
            // opened or closed a page.
            BillView page = current(root);
            act(page, args[i]);
            System.out.println("> " + args[i]);
            System.out.print(page.show());
            BillView now = current(root);
            // A changed current page means the action opened a new page or closed this one, so the
            // page the user is now on is printed as well.
            if (now != page) {
                System.out.print(now.show());
            }
        }
    }

    private static boolean isAction(String arg) {
        // An argument counts as an action if it is "close" or a known verb followed by a colon,
        // and it does not start with "--". For example, click:btnok and close are actions, while
        // --list and name=abc are not.
        return !arg.startsWith("--") && (arg.equals("close") || arg.matches("(click|set|row|link|tick|op|answer|open|page):.*"));
    }

    private static void act(BillView page, String action) {
        // verb is the text before the first colon and rest is everything after it; for "close",
        // verb is the whole word and rest is empty. parts splits rest at every colon for the
        // positional forms, so link:entry:field:2 gives entry, field and 2.
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String rest = action.substring(verb.length() + (action.contains(":") ? 1 : 0));
        String[] parts = rest.split(":");
        switch (verb) {
            case "click":
                page.click(rest);
                break;
            case "set":
                // The field is split from the value at the first '=', so the value may itself
                // contain '='. An '@' in the field selects an entry row: set:qty@1=5 sets qty in
                // row 1 to "5".
                String field = rest.substring(0, rest.indexOf('='));
                String value = rest.substring(rest.indexOf('=') + 1);
                if (field.contains("@")) {
                    page.changeValue(field.substring(0, field.indexOf('@')), value,
                            Integer.parseInt(field.substring(field.indexOf('@') + 1)));
                } else {
                    page.changeValue(field, value);
                }
                break;
            case "row":
                page.rowClick(parts[0], Integer.parseInt(parts[1]));
                break;
            case "link":
                page.hyperLinkClick(parts[0], parts[1], Integer.parseInt(parts[2]));
                break;
            case "tick":
                // With no row list, as in tick:entry, an empty array is passed. tick:entry:0,2
                // selects rows 0 and 2.
                page.selectRows(parts[0], parts.length < 2 ? new int[0]
                        : Arrays.stream(parts[1].split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "op":
                page.invokeOperation(rest);
                break;
            case "answer":
                // The name must match a MessageBoxResult constant exactly, such as Yes.
                page.answer(MessageBoxResult.valueOf(rest));
                break;
            case "page":
                page.listPage(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                break;
            case "open":
                // The status is upper-cased first, so open:0:edit opens list row 0 with
                // OperationStatus.EDIT.
                page.openListRow(Integer.parseInt(parts[0]), OperationStatus.valueOf(parts[1].toUpperCase()));
                break;
            default:
                // isAction lets through only the listed verbs and "close", so in practice only
                // "close" reaches this branch.
                page.close();
        }
    }

    /** The page the user is on: the last opened page that is still open. */
    private static BillView current(BillView page) {
        // Scans children from the last one backwards for the newest child that is still open and
        // descends into it. A page with no open child is itself the current page.
        for (int i = page.getChildren().size() - 1; i >= 0; i--) {
            BillView child = page.getChildren().get(i);
            if (!child.isClosed()) {
                return current(child);
            }
        }
        return page;
    }

    private static void printAll(BillView page) {
        System.out.print(page.show());
        page.getChildren().forEach(FormRunner::printAll);
    }

    private static void saveRecords(String file) throws IOException {
        // OrderedField keeps the JSON key order, so entities and their fields are handled in the
        // order the file lists them. Each record is built from a new object of its entity and
        // saved with its own save call.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                Feature.OrderedField);
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            for (Object record : (JSONArray) entity.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(obj, (JSONObject) record);
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            // An array value is taken as entry rows: each element adds a new row that is filled
            // recursively, so nested entries follow the same rule. Any other value is set on the
            // field as parsed.
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
    }
}
