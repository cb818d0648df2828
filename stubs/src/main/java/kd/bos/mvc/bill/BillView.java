// Stand-in for the host platform (not the real kd.bos API): the one page class (form, bill or list page). open() builds
// the page from its metadata (model, controls, plug-ins) and fires setView, initialize, registerListener,
// afterCreateNewData (new data only), afterBindData; a list page instead asks beforeCreateListDataProvider and loads its
// first page of rows. The page keeps what a user would see (notifications, confirms, states, texts, rows, opened pages,
// downloads) and offers the user's actions (click, change a value, row click, hyperlink click, tick rows, operation
// (running the plug-ins the metadata names on it), answer a confirm, open a list row, close); show() prints it.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationPlugin;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Rate;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each page puts itself in SessionManager under its page id when it opens and removes itself when
 * it closes, and showForm opens a child with this page as its parent, so a closing child reports
 * its callback in its opener's events. Plug-ins are fired in list order over a copy of the list,
 * and firing stops once the page is closed. click and changeValue throw for a key marked hidden or
 * disabled. A cancelled beforeDoOperation ends invokeOperation before any operation plug-in or
 * afterDoOperation runs. show() reads the live model and leaves out null, false and zero values
 * and the id field.
 */
public class BillView implements IFormView {

    private static final AtomicInteger PAGE_SEQ = new AtomicInteger();

    private static final int LIST_PAGE_SIZE = 20;

    private final FormShowParameter parameter;

    private final BillView parent;

    private final FormMeta meta;

    private final FormDataModel model;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final Map<String, List<OperationColumn>> operationColumns = new LinkedHashMap<>();

    /** control key -> the operation its click runs. */
    private final Map<String, String> boundOperations = new LinkedHashMap<>();

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, String> pageCache = new LinkedHashMap<>();

    private final List<String> notifications = new ArrayList<>();

    private final List<Object[]> confirms = new ArrayList<>();

    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    private final Map<String, Boolean> enabled = new LinkedHashMap<>();

    private final Map<String, Object> clientProperties = new LinkedHashMap<>();

    private final List<BillView> children = new ArrayList<>();

    private final List<String> events = new ArrayList<>();

    private String caption;

    private Object returnData;

    private boolean closed;

    private ListDataProvider listProvider;

    private DynamicObjectCollection listRows;

    private int listCount;

    private BillView(FormShowParameter parameter, BillView parent) {
        this.parameter = parameter;
        this.parent = parent;
        String listed = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        this.meta = FormMeta.load(listed != null ? listed : parameter.getFormId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(String.valueOf(PAGE_SEQ.incrementAndGet()));
        }
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        if (parameter.getServiceAppId() == null) {
            parameter.setServiceAppId(meta.appId);
        }
        this.caption = parameter.getCaption() != null ? parameter.getCaption()
                : meta.displayName != null ? meta.displayName : parameter.getFormId();
        DynamicObject data = null;
        if (meta.type != null && listed == null) {
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            data = pk == null ? BusinessDataServiceHelper.newDynamicObject(meta.type.getName())
                    : BusinessDataServiceHelper.loadSingle(pk, meta.type.getName());
            if (data == null) {
                throw new IllegalArgumentException("No " + meta.type.getName() + " with id " + pk);
            }
        }
        this.model = new FormDataModel(this, data);
        if (data != null) {
            for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                controls.put(property.getName(), property instanceof EntryProp
                        ? new EntryGrid(property.getName()) : new Control(property.getName()));
            }
        }
        for (Map.Entry<String, Object> entry : meta.controls.entrySet()) {
            controls.put(entry.getKey(), newControl(entry.getKey(), entry.getValue()));
        }
        List<String> names = new ArrayList<>(listed != null ? meta.listPlugins : meta.plugins);
        names.addAll(parameter.getCustPlugins());
        for (String name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
    }

    private Control newControl(String key, Object spec) {
        JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof JSONObject ? obj.getString("type") : String.valueOf(spec);
        if (obj.getString("operation") != null) {
            boundOperations.put(key, obj.getString("operation"));
        }
        switch (type) {
            case "button":
                return new Button(key);
            case "label":
                return new Label(key);
            case "image":
                return new Image(key);
            case "rate":
                return new Rate(key);
            case "richtext":
                return new RichTextEditor(key);
            case "tab":
                return new Tab(key);
            case "progressbar":
                return new ProgressBar(key);
            case "combo":
                return new ComboEdit(key);
            case "entrygrid":
                return new EntryGrid(key);
            case "operationcolumn":
                OperationColumn column = new OperationColumn(key, obj.getJSONArray("items") == null
                        ? new ArrayList<>() : obj.getJSONArray("items").toJavaList(String.class));
                operationColumns.computeIfAbsent(obj.getString("entry"), k -> new ArrayList<>()).add(column);
                return column;
            default:
                return new Control(key);
        }
    }

    /** Opens a page with no opener (the start of a session). */
    public static BillView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static BillView open(FormShowParameter parameter, BillView parent) {
        BillView view = new BillView(parameter, parent);
        SessionManager.getCurrent().put(view.getPageId(), view);
        if (parent != null) {
            parent.children.add(view);
        }
        EventObject event = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(event));
        if (parameter instanceof ListShowParameter) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
            view.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            });
            view.listProvider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            view.listProvider.setEntityId(((ListShowParameter) parameter).getBillFormId());
            view.listProvider.setQFilters(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            view.listPage(0, LIST_PAGE_SIZE);
        } else if (view.model.getDataEntity() != null && !(parameter instanceof BillShowParameter
                && ((BillShowParameter) parameter).getPkId() != null)) {
            view.fire(p -> p.afterCreateNewData(new EventObject(view.model)));
        }
        view.fire(p -> p.afterBindData(event));
        return view;
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (closed) {
                return;
            }
            event.accept(plugin);
        }
    }

    void valueChanged(String key, DynamicObject target, Object newValue) {
        IDataEntityProperty property = target.getDataEntityType().getProperties().get(key);
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(newValue)});
        fire(p -> p.propertyChanged(args));
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            IClientViewProxy proxy = (key, property, value) -> clientProperties.put(key + "." + property, value);
            return serviceClass.cast(proxy);
        }
        throw new UnsupportedOperationException("No service " + serviceClass.getName() + " on a page");
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        open(showParameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.events.add("closed callback " + callBack.getActionId() + " <- " + text(returnData));
            if (callBack.getPlugin() != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
            }
        }
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirms.add(new Object[]{message, detail, options, listener, customValue});
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "@" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateView() {
        // The page is shown from the live model, so there is nothing to push.
    }

    @Override
    public void updateView(String key) {
        // As updateView().
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        for (String name : meta.type == null ? new ArrayList<String>()
                : EntityMetadataCache.getDataEntityOperations(meta.type.getName()).getPlugins(operateKey)) {
            try {
                AbstractOperationPlugin plugin = (AbstractOperationPlugin) Class.forName(name).newInstance();
                plugin.setOption(option);
                plugin.execute();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + name, e);
            }
        }
        if ("close".equals(operateKey)) {
            close();
        } else if ("refresh".equals(operateKey)) {
            fire(p -> p.afterBindData(new EventObject(this)));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void download(String url) {
        events.add("download " + url);
    }

    @Override
    public void showPictureView(String[] urls, int index) {
        events.add("picture view " + Arrays.toString(urls) + " at " + index);
    }

    // ---- the user's actions ----

    /** The user clicks a control (refused when it is hidden or disabled); a button bound to an operation runs it. */
    public void click(String key) {
        usable(key);
        controlOf(key).fireClick();
        if (boundOperations.containsKey(key) && !closed) {
            invokeOperation(boundOperations.get(key));
        }
    }

    /** The user changes a header field. */
    public void changeValue(String key, Object value) {
        usable(key);
        model.setValue(key, value);
    }

    /** The user changes a field in an entry row (the row gets the focus first). */
    public void changeValue(String key, Object value, int row) {
        usable(key);
        usable(key + "@" + row);
        EntryGrid grid = controlOf(model.entryOf(key));
        grid.getEntryState().setFocusRow(row);
        model.setValue(key, value, row);
    }

    /** The user clicks a row of an entry: it gets the focus and the grid's row-click listeners hear it. */
    public void rowClick(String entryKey, int row) {
        EntryGrid grid = controlOf(entryKey);
        grid.getEntryState().setFocusRow(row);
        for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            listener.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    /** The user clicks the hyperlink of a field in an entry row. */
    public void hyperLinkClick(String entryKey, String fieldKey, int row) {
        EntryGrid grid = controlOf(entryKey);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperLinkListeners())) {
            listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldKey, row));
        }
    }

    /** The user ticks exactly these rows of an entry. */
    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = controlOf(entryKey);
        grid.selectRows(rows, rows.length == 0 ? grid.getEntryState().getFocusRow() : rows[0]);
    }

    /** The user answers the oldest open confirm box (OK answers as Yes). */
    public void answer(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm box is open on page " + getFormId());
        }
        Object[] confirm = confirms.remove(0);
        MessageBoxOptions options = (MessageBoxOptions) confirm[2];
        if (result == (options == MessageBoxOptions.YesNo ? MessageBoxResult.Cancel : MessageBoxResult.No)) {
            throw new IllegalArgumentException("The box offers no " + result + " (" + options + ")");
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[3];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) confirm[4]);
        AbstractFormPlugin target = listener.getPlugin();
        for (AbstractFormPlugin plugin : plugins) {
            if (target == null && plugin.getPluginName().equals(listener.getPluginName())) {
                target = plugin;
            }
        }
        if (target == null) {
            throw new IllegalStateException("No plug-in " + listener.getPluginName() + " on page " + getFormId());
        }
        target.confirmCallBack(event);
    }

    /** The user shows a page of the list's rows (page index from 0). */
    public void listPage(int pageIndex, int pageSize) {
        listRows = listProvider.getData(pageIndex * pageSize, pageSize);
        listCount = listProvider.getBillDataCount();
    }

    /** The user opens a row of a list page in a state; list plug-ins may change the bill's parameter first. */
    public void openListRow(int row, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(((ListShowParameter) parameter).getBillFormId());
        bill.setPkId(listRows.get(row).getPkValue());
        bill.setBillStatus(status);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(event);
            }
        });
        showForm(bill);
    }

    private void usable(String key) {
        if (Boolean.FALSE.equals(visible.get(key)) || Boolean.FALSE.equals(enabled.get(key))) {
            throw new IllegalStateException(key + " is hidden or disabled on page " + getFormId());
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Control> T controlOf(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException("Page " + getFormId() + " has no control " + key);
        }
        return (T) control;
    }

    // ---- what the page shows ----

    public String getCaption() {
        return caption;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<BillView> getChildren() {
        return children;
    }

    /** "error: …", "tip: …", "success: …" in the order shown. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** The open confirm boxes, oldest first, as "message | detail". */
    public List<String> getConfirms() {
        return confirms.stream().map(c -> c[0] + " | " + c[1]).collect(Collectors.toList());
    }

    /** Other things that happened on the page: closed callbacks it got, downloads, picture views. */
    public List<String> getEvents() {
        return events;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public Object getClientProperty(String key, String property) {
        return clientProperties.get(key + "." + property);
    }

    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    /** The operation links shown in a row of an entry, after the grid's formatting listeners. */
    public List<String> getOperationItems(String entryKey, int row) {
        EntryGrid grid = controlOf(entryKey);
        DynamicObject rowData = model.getEntryEntity(entryKey).get(row);
        List<String> shown = new ArrayList<>();
        for (OperationColumn column : operationColumns.getOrDefault(entryKey, new ArrayList<>())) {
            List<OperationColItem> items = new ArrayList<>();
            for (String key : column.getOperationKeys()) {
                OperationColItem item = new OperationColItem(key);
                item.setVisible(!grid.isOperationHidden(column.getKey(), row, key));
                items.add(item);
            }
            for (PackageDataListener listener : grid.getPackageDataListeners()) {
                listener.packageData(new PackageDataEvent(column, rowData, items));
            }
            items.stream().filter(OperationColItem::isVisible).forEach(i -> shown.add(i.getOperationKey()));
        }
        return shown;
    }

    /** The page as a user sees it. */
    public String show() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(caption).append(" [").append(getFormId()).append(", page ").append(getPageId());
        out.append(parent == null ? "" : ", opened from page " + parent.getPageId()).append(closed ? ", closed" : "").append("]\n");
        notifications.forEach(n -> out.append("  ").append(n).append('\n'));
        getConfirms().forEach(c -> out.append("  confirm (waiting for an answer): ").append(c).append('\n'));
        DynamicObject data = model.getDataEntity();
        if (data != null) {
            for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                String key = property.getName();
                if (!isVisible(key) || "id".equals(key)) {
                    continue;
                }
                if (property instanceof EntryProp) {
                    showEntry(out, key);
                } else if (!text(data.get(key)).isEmpty()) {
                    String name = property.getDisplayName() == null ? key : property.getDisplayName().getLocaleValue();
                    out.append("  ").append(key.equals(name) ? key : name + " (" + key + ")").append(": ")
                            .append(text(data.get(key))).append('\n');
                }
            }
        }
        for (Control control : controls.values()) {
            String shown = control.describe();
            if (shown != null && isVisible(control.getKey())) {
                out.append("  ").append(control.getKey()).append(": ").append(shown).append('\n');
            }
        }
        clientProperties.forEach((k, v) -> out.append("  ").append(k).append(" = ").append(v).append('\n'));
        String hidden = visible.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.joining(", "));
        String disabled = enabled.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.joining(", "));
        out.append(hidden.isEmpty() ? "" : "  hidden: " + hidden + "\n").append(disabled.isEmpty() ? "" : "  disabled: " + disabled + "\n");
        if (listRows != null) {
            out.append("  list of ").append(listProvider.getEntityId()).append(": ").append(listRows.size())
                    .append(" row(s) shown of ").append(listCount).append('\n');
            for (int i = 0; i < listRows.size(); i++) {
                out.append("    [").append(i).append("] ").append(rowText(listRows.get(i))).append('\n');
            }
        }
        children.forEach(c -> out.append("  opened: ").append(c.getFormId()).append(" \"").append(c.caption)
                .append("\" (").append(c.parameter.getOpenStyle().getShowType()).append(", page ").append(c.getPageId())
                .append(c.closed ? ", closed" : "").append(")\n"));
        events.forEach(e -> out.append("  ").append(e).append('\n'));
        if (returnData != null) {
            out.append("  returns to the opener: ").append(text(returnData)).append('\n');
        }
        return out.toString();
    }

    private void showEntry(StringBuilder out, String entryKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        EntryGrid grid = controlOf(entryKey);
        out.append("  entry ").append(entryKey).append(": ").append(rows.size()).append(" row(s), ticked ")
                .append(Arrays.toString(grid.getSelectRows())).append(", focus ").append(grid.getEntryState().getFocusRow()).append('\n');
        for (int i = 0; i < rows.size(); i++) {
            List<String> links = getOperationItems(entryKey, i);
            out.append("    [").append(i).append("] ").append(rowText(rows.get(i)))
                    .append(links.isEmpty() && !operationColumns.containsKey(entryKey) ? "" : " | links " + links).append('\n');
        }
    }

    private String rowText(DynamicObject row) {
        List<String> cells = new ArrayList<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            String value = property instanceof EntryProp || "id".equals(property.getName()) ? "" : text(row.get(property.getName()));
            if (!value.isEmpty() && isVisible(property.getName())) {
                cells.add(property.getName() + "=" + value);
            }
        }
        return String.join(", ", cells);
    }

    private static String text(Object value) {
        if (value == null || Boolean.FALSE.equals(value) || (value instanceof Number && ((Number) value).doubleValue() == 0)) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            for (String name : new String[]{"name", "number"}) {
                if (ref.getDataEntityType().getProperties().get(name) != null && ref.get(name) != null) {
                    return String.valueOf(ref.get(name));
                }
            }
            return String.valueOf(ref.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).isEmpty() ? "" : ((DynamicObjectCollection) value).size() + " item(s)";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }
}
