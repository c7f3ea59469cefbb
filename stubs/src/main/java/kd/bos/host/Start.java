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

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;

/**
 * Usage: Start --data FILE --user ID --form NUMBER [--pk ID] [key=value ...] [action ...]
 * <p>
 * key=value pairs are the form's custom parameters. The actions run in order on the form in front:
 * set:field=value (set a field), select:entry=0,2 (select entry grid rows), op:key (run an operation),
 * child:NUMBER (the form in front opens that form as its child, flagged as the module's openers do).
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
                default:
                    if (args[i].matches("(set|select|op|child):.*")) {
                        actions.add(args[i]);
                    } else if (args[i].contains("=")) {
                        parameter.setCustomParam(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
                    } else {
                        throw new IllegalArgumentException("not an option, parameter or action: " + args[i]);
                    }
            }
        }
        Start start = new Start();
        FormView view = FormView.open(parameter, null);
        start.print("open " + parameter.getFormId(), view);
        for (String action : view.isClosed() ? List.<String>of() : actions) {
            view = perform(view, action);
            start.print(action, view);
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
            default:
                FormShowParameter child = new FormShowParameter();
                child.setFormId(argument);
                SWCSecurityServiceHelper.setSwcSecurityFlag(child);
                view.showForm(child);
        }
        FormView front = view.getOpenChild() == null ? view : view.getOpenChild();
        while (front.isClosed() && front.getParentView() != null) {
            front = front.getParentView();
        }
        return front;
    }

    private void print(String title, FormView view) {
        System.out.println("== " + title);
        System.out.println("form " + view.getFormShowParameter().getFormId() + (view.isClosed() ? " (closed)" : ""));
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
            for (Control control : view.getControls()) {
                System.out.println("  " + control);
            }
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (DynamicObject row : list.getRows()) {
                StringBuilder line = new StringBuilder("  row");
                list.getColumns().forEach(column -> line.append(" | ").append(column).append(" = ").append(format(row.get(column))));
                System.out.println(line);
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
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.getDynamicObjectType().getProperty("name") == null
                ? String.valueOf(object.getPkValue()) : object.getPkValue() + " " + object.getString("name");
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : String.valueOf(value);
    }
}
