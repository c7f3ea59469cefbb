// Stand-in host: the example start. Loads a data file, opens a form, performs the user's actions, prints the form.
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;

/**
 * Usage: Start --data FILE --user ID --form NUMBER [--pk ID] [key=value ...] [action ...]
 * <p>
 * key=value pairs are the form's custom parameters (a value in braces is a JSON object, given as a map). The actions run in order on the form in front:
 * set:field=value (set a field), select:entry=0,2 (select entry grid rows), op:key (run an operation), click:key (click a control),
 * cache:key=value (put a value in the page cache, as plug-ins outside the repo do),
 * rows:0,2 (select list rows), link:field=row (click a list cell's hyperlink), return:value (the form in front returns the value and closes),
 * search:field=text on a list without such a control (quick search), f7:field on a list (the filter panel's lookup),
 * row:entry=1 (focus a row of an entry grid), item:toolbar=key (click a toolbar item), close: (close the form in front),
 * child:NUMBER[,key=value...] (the form in front opens that form as its child with those custom parameters, flagged as the module's openers do).
 * tick:KEY (the client's timer ticks a started progress bar until it stops), upload:KEY=FILE (the user uploads a local file through an upload control).
 */
public final class Start {

    private final Map<FormView, Integer> printed = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        BaseShowParameter parameter = new BaseShowParameter();
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data":
                    DataStore.load(Files.readString(Path.of(args[++i])));
                    break;
                case "--user":
                    RequestContext.get().setCurrUserId(Long.parseLong(args[++i]));
                    break;
                case "--form":
                    parameter.setFormId(args[++i]);
                    break;
                case "--pk":
                    parameter.setPkId(args[++i]);
                    break;
                case "--copy":
                    parameter.setPkId(args[++i]);
                    parameter.setCustomParam("iscopy", Boolean.TRUE);
                    break;
                default:
                    if (args[i].matches("(set|select|op|click|cache|appcache|f7|page|tree|search|confirm|pick|rows|link|return|child|in|row|item|close|tick|upload|export):.*")) {
                        actions.add(args[i]);
                    } else if (args[i].contains("=")) {
                        String value = args[i].substring(args[i].indexOf('=') + 1);
                        parameter.setCustomParam(args[i].substring(0, args[i].indexOf('=')), value.startsWith("{") ? typed(JSON.parseObject(value)) : typed(value));
                    } else {
                        throw new IllegalArgumentException("not an option, parameter or action: " + args[i]);
                    }
            }
        }
        Start start = new Start();
        FormView view;
        try {
            view = FormView.open(listParameter(parameter), null);
        } catch (kd.bos.exception.KDBizException e) {
            // The platform shows a business exception's message to the user instead of the form.
            System.out.println("== open " + parameter.getFormId());
            System.out.println("  ! " + e.getMessage());
            return;
        }
        start.print("open " + parameter.getFormId(), view);
        for (String action : view.isClosed() ? List.<String>of() : actions) {
            try {
                view = perform(view, action);
            } catch (kd.bos.exception.KDBizException e) {
                System.out.println("  ! " + e.getMessage());
            }
            start.print(action, view);
        }
    }

    /** A list form (its metadata has a list) opens with a list show parameter whose bill form is the listed entity. */
    private static FormShowParameter listParameter(BaseShowParameter parameter) {
        JSONObject list = Meta.read(parameter.getFormId()).getJSONObject("list");
        if (list == null && Meta.read(parameter.getFormId()).getBooleanValue("bill")) {
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setFormId(parameter.getFormId());
            bill.setPkId(parameter.getPkId());
            bill.getCustomParams().putAll(parameter.getCustomParams());
            return bill;
        }
        if (list == null) {
            return parameter;
        }
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId(parameter.getFormId());
        listParameter.setBillFormId(list.containsKey("billform") ? list.getString("billform") : list.getString("entity"));
        listParameter.getCustomParams().putAll(parameter.getCustomParams());
        return listParameter;
    }

    /** A JSON object's text values typed as custom parameter values are ("[1L,2L]" a list of longs). */
    private static JSONObject typed(JSONObject map) {
        map.replaceAll((key, value) -> value instanceof String ? typed((String) value) : value);
        return map;
    }

    /** A custom parameter's value: "12L" is a long, "[1L,2L]" a list of longs, anything else text. */
    private static Object typed(String value) {
        if (value.matches("-?\\d+L")) {
            return Long.valueOf(value.substring(0, value.length() - 1));
        }
        if (value.matches("\\[(-?\\d+L,?)*\\]")) {
            List<Long> longs = new ArrayList<>();
            for (String item : value.substring(1, value.length() - 1).split(",")) {
                if (!item.isEmpty()) {
                    longs.add(Long.valueOf(item.substring(0, item.length() - 1)));
                }
            }
            return longs;
        }
        return value;
    }

    /** The client's timer ticks a started progress bar every 200 ms until it stops (at most a minute). */
    private static void runProgress(kd.bos.form.control.ProgressBar bar) {
        long end = System.currentTimeMillis() + 60_000;
        for (bar.tick(); bar.isStarted() && System.currentTimeMillis() < end; bar.tick()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Performs one user action on the form in front; returns the form in front afterwards. */
    private static FormView perform(FormView view, String action) {
        String verb = action.substring(0, action.indexOf(':'));
        String argument = action.substring(action.indexOf(':') + 1);
        String key = argument.contains("=") ? argument.substring(0, argument.indexOf('=')) : argument;
        String value = argument.substring(argument.indexOf('=') + 1);
        switch (verb) {
            case "set":
                view.getModel().setValue(key, value);
                break;
            case "select":
                EntryGrid grid = view.getControl(key);
                grid.selectRows(Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "op":
                view.invokeOperation(key);
                break;
            case "click":
                view.getControl(key).click();
                break;
            case "cache":
                view.getPageCache().put(key, value);
                break;
            case "appcache":
                kd.swc.hsbp.common.cache.SWCAppCache.get(key.substring(0, key.indexOf('/'))).put(key.substring(key.indexOf('/') + 1), value);
                break;
            case "f7":
                view.lookup(key, argument.contains("=") ? Integer.parseInt(value) : 0);
                break;
            case "page":
                view.pageEntryGrid(key, Integer.parseInt(value));
                break;
            case "tree":
                TreeView tree = view.getControl(key);
                tree.focusNode(tree.getNodes().get(Integer.parseInt(value)));
                tree.treeNodeClick(null, tree.getFocusNode().getId());
                break;
            case "search":
                if (view instanceof ListView && view.getControl(key) == null) {
                    ((ListView) view).search(key, value);
                } else {
                    view.<Search>getControl(key).enter(value);
                }
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(argument));
                break;
            case "row":
                view.getModel().setEntryCurrentRowIndex(key, Integer.parseInt(value));
                break;
            case "item":
                view.<kd.bos.form.control.Toolbar>getControl(key).itemClick(value);
                break;
            case "close":
                view.close();
                break;
            case "tick":
                runProgress(view.getControl(key));
                break;
            case "upload":
                try (java.io.InputStream in = Files.newInputStream(Path.of(value))) {
                    view.<kd.bos.form.control.Upload>getControl(key).upload(kd.bos.fileservice.FileServiceFactory
                        .getAttachmentFileService().upload("/upload/" + Path.of(value).getFileName(), in));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                break;
            case "rows":
                ((ListView) view).selectRows(Arrays.stream(argument.split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "link":
                ((ListView) view).hyperLinkClick(key, Integer.parseInt(value));
                break;
            case "in":
                return view.getOpenChildIn(argument);
            case "export":
                kd.hr.expt.HRListExporter.export((ListView) view);
                break;
            case "return":
                view.returnDataToParent(argument);
                view.close();
                break;
            case "pick":
                ((ListView) view).selectRows(Arrays.stream(argument.split(",")).mapToInt(Integer::parseInt).toArray());
                ((ListView) view).returnSelectedRows();
                break;
            default:
                BaseShowParameter form = new BaseShowParameter();
                String[] parts = argument.split(",");
                form.setFormId(parts[0]);
                for (String param : Arrays.asList(parts).subList(1, parts.length)) {
                    form.setCustomParam(param.substring(0, param.indexOf('=')), typed(param.substring(param.indexOf('=') + 1)));
                }
                FormShowParameter child = listParameter(form);
                // only a child that the form in front opens through an opener outside the repo (its metadata's "opens") is flagged
                com.alibaba.fastjson.JSONArray opens = Meta.read(view.getFormShowParameter().getFormId()).getJSONArray("opens");
                if (opens != null && opens.contains(parts[0])) {
                    SWCSecurityServiceHelper.setSwcSecurityFlag(child);
                }
                view.showForm(child);
        }
        FormView front = view.getOpenChild() == null
            || view.getOpenChild().getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer
            ? view : view.getOpenChild(); // a form shown inside this one (in a container) comes to front only by in:KEY
        while (front.isClosed() && front.getParentView() != null) {
            front = front.getParentView();
        }
        return front;
    }

    /** How many of the store's changes are printed already. */
    private int storeChanges;

    private void print(String title, FormView view) {
        System.out.println("== " + title);
        List<String> changes = DataStore.changes();
        changes.subList(storeChanges, changes.size()).forEach(line -> System.out.println("  * saved " + line));
        storeChanges = changes.size();
        System.out.println("form " + view.getFormShowParameter().getFormId() + " (" + view.getPageId() + ")" + (view.isClosed() ? " (closed)" : ""));
        if (view.getModel() != null) {
            DynamicObject data = view.getModel().getDataEntity();
            for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
                Object value = data.get(property.getName());
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    for (int i = 0; i < rows.size(); i++) {
                        System.out.println("  " + property.getName() + "[" + i + "] " + fields(rows.get(i)));
                    }
                } else if (!"id".equals(property.getName()) && value != null) {
                    System.out.println("  " + property.getName() + " = " + format(value));
                }
            }
            if (view.getFormShowParameter().getStatus() != null) {
                System.out.println("  status " + view.getFormShowParameter().getStatus());
            }
            for (Control control : view.getControls()) {
                System.out.println("  " + control);
            }
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println("  columns " + list.getColumns().stream().map(column -> list.getListColumns().stream()
                .filter(shown -> column.equals(shown.getListFieldKey())).findFirst().get().toString()).collect(Collectors.joining(", ")));
            list.getFilterColumns().forEach(column -> System.out.println("  filter " + column
                + (list.getFilterCandidates().containsKey(column.getFieldName()) ? " of " + list.getFilterCandidates().get(column.getFieldName()) : "")));
            for (int i = 0; i < list.getRows().size(); i++) {
                StringBuilder line = new StringBuilder("  row");
                int row = i;
                list.getColumns().forEach(column -> line.append(" | ").append(column).append(" = ").append(format(list.getCell(row, column))));
                System.out.println(line);
            }
            if (!list.getSelectedRows().isEmpty()) {
                System.out.println("  selected " + list.getSelectedRows());
            }
        }
        List<FormView> chain = new ArrayList<>();
        for (FormView v = view; v != null; v = v.getParentView()) {
            chain.add(0, v);
        }
        chain.forEach(v -> printed.putIfAbsent(v, 0));
        printed.replaceAll((v, done) -> {
            v.getLog().subList(done, v.getLog().size())
                .forEach(line -> System.out.println("  > " + v.getFormShowParameter().getFormId() + ": " + line));
            return v.getLog().size();
        });
    }

    private static String fields(DynamicObject row) {
        StringBuilder line = new StringBuilder();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            line.append(line.length() == 0 ? "" : ", ").append(property.getName()).append('=').append(format(row.get(property.getName())));
        }
        return line.toString();
    }

    private static String format(Object value) {
        if (value instanceof DynamicObjectCollection) {
            StringBuilder rows = new StringBuilder();
            ((DynamicObjectCollection) value).forEach(row -> rows.append(rows.length() == 0 ? "" : "; ").append(fields(row)));
            return "[" + rows + "]";
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.getDynamicObjectType().getProperty("name") == null
                ? String.valueOf(object.getPkValue()) : object.getPkValue() + " " + object.getString("name");
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : String.valueOf(value);
    }
}
