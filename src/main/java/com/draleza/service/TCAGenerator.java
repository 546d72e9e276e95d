/*
 * Reads a service description file into a map of ServiceInfo entries keyed by service name, then
 * writes Java source files from it: an application class extending TCAServices, one base bean
 * class, and one bean class per service. generateFrom sets the order. parseSDL fills the map and
 * returns the application name, and every generated class name is derived from that name. Services
 * are visited in sorted name order, so the output is the same on every run. The public flag and
 * the directory and package fields are shared state that each writer reads, so they must be set
 * before generateFrom.
 */
package com.draleza.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TCAGenerator {

    /**
     * Read by both writeServiceCall and writeBaseBean, so the generated service method calls
     * firePropertyChange only when the base bean also defines it; change it before generateFrom,
     * not between writers.
     */
    public boolean propertyChangeSupport = true;

    /**
     * Used as a raw prefix of each output file name, so it must be empty (current directory) or
     * end with a separator; main appends "/" for that reason.
     */
    private String directory = "";
    private String packageName = "tcabeans";
    private String appName = "App";

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDirectory() { return directory; }

    public String getPackageName() { return packageName; }

    // read in sdl file and generate the classes.
    public void generateFrom(String fname)
        throws Exception
    {
        // parseSDL must run first because writeApp, writeBaseBean and writeBean all build class
        // names from appName; any exception propagates and files written so far stay on disk.
        Map app = new HashMap();
        appName = ServiceInfo.parseSDL(fname, app);
        writeApp(app);
        writeBaseBean();
        writeServices(app);
    }

    void writeApp(Map app)
        throws Exception
    {
        // Sorted names make the generated initialization statements come out in alphabetical
        // service order.
        String[] names = names(app);

        // open file
        String appfile = cap(appName) + "Services";
        // For example appName "orders" with directory "out/" gives "out/OrdersServices.java";
        // FileWriter replaces an existing file.
        String fname = directory + appfile + ".java";
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fname)));

        // write preamble
        out.println("package "+ packageName +";");
        out.println();
        out.println("import java.util.*;");
        out.println("import com.draleza.service.*;");
        out.println();
        // The generated code relies on TCAServices providing service(String, String[]) and
        // info(Map).
        out.println("public class " + appfile + " extends TCAServices {");
        out.println("    // default constructor");
        out.println("    public " + appfile + "() {");
        out.println("        initInfo();");
        out.println("    }");

        // write the service call method
        writeServiceCall(out);

        // start initialization
        out.println("    private void initInfo() {");
        out.println("        Map app = new HashMap();");
        out.println("        ServiceInfo info;");
        out.println();

        // write the service info initialization
        for (int i = 0; i < names.length; i++) {
            writeServiceInfo(out, (ServiceInfo)app.get(names[i]));
        }

        // close the initialization and write call to info().
        out.println("        info(app);");
        out.println("    }");

        // close the class statement
        out.println("}");
        out.println();

        // close the file
        out.flush();
        out.close();
    }

    void writeServiceInfo(PrintWriter out, ServiceInfo info) {
        // Emits statements that rebuild this ServiceInfo at run time; names are placed between
        // double quotes exactly as parsed.
        out.println("        info = new ServiceInfo("+ quote(info.name) +");");
        out.println("        app.put("+ quote(info.name) +", info);");

        // data items
        Iterator iter = info.data.iterator();
        while (iter.hasNext()) {
            ServiceInfo.Item item = (ServiceInfo.Item)iter.next();
            // The direction string joins the flags: in only gives "in", out only "out", both
            // "inout", neither an empty string; the type is written as a char literal between
            // single quotes.
            out.println("        info.addData(" + quote(item.name) +
                          ", '"+ item.type +"', "+ item.len +", "+ item.dec 
                          +", "+ quote(((item.in)?"in":"") + ((item.out)?"out":"")) +");");
        }

        // result items
        iter = info.results.iterator();
        while (iter.hasNext()) {
            ServiceInfo.Item item = (ServiceInfo.Item)iter.next();
            // Result items carry no direction, so only name, type, length and decimals are
            // written.
            out.println("        info.addResult(" + quote(item.name) +
                          ", '"+ item.type +"', "+ item.len +", "+ item.dec +");");
        }
        out.println();
    }

    void writeServiceCall(PrintWriter out) {
        // Must match the class name writeBaseBean chooses, since the generated method takes that
        // type.
        String beanClass = cap(appName) + "ServiceBean";
        out.println("    public void service("+ beanClass +" bean) {");
        // The generated method sends the bean's name and data array, stores the returned rows as
        // the bean's results and then clears its modified flag.
        out.println("        String[][] res = service(bean.name, bean.data());");
        out.println("        bean.results(res);");
        out.println("        bean.modified = false;");
        if (propertyChangeSupport) {
            out.println("        bean.firePropertyChange();");
        }
        out.println("    }");
    }

    void writeBaseBean()
        throws IOException
    {
        // open the file
        String beanClass = cap(appName) + "ServiceBean";
        // For appName "orders" this writes "OrdersServiceBean.java".
        String fname = directory + beanClass + ".java";
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fname)));

        // write preamble
        out.println("package "+ packageName +";");
        out.println();
        // These imports are needed only for SwingPropertyChangeSupport and the listener type.
        if (propertyChangeSupport) {
            out.println("import java.beans.*;");
            out.println("import javax.swing.event.*;");
            out.println();
        }
        out.println("public class "+ beanClass +" {");
        out.println("    public final String name;");
        out.println("    protected boolean modified = false;");
        // Left null here; each subclass from writeBean allocates it with one slot per data item.
        out.println("    protected String[] data;");
        out.println("    protected String[][] results = null;");
        if (propertyChangeSupport) {
            out.println("    protected SwingPropertyChangeSupport support = null;");
        }
        out.println();
        out.println("    // default constructor");
        out.println("    public "+ beanClass +"(String name) {");
        out.println("        this.name = name;");
        out.println("    }");
        out.println("    public String[] data() { return data; }");
        out.println("    public String data(int i) {");
        out.println("        return data[i];");
        out.println("    }");
        out.println("    public void data(int i, String val) {");
        // Every typed setter below passes through this one, so any write marks the bean modified.
        out.println("        modified = true;");
        out.println("        data[i] = val;");
        out.println("    }");
        out.println("    public int dataInt(int i) { return Integer.parseInt(data(i)); }");
        out.println("    public long dataLong(int i) { return Long.parseLong(data(i)); }");
        out.println("    public double dataDouble(int i) { return Double.parseDouble(data(i)); }");
        // Booleans are stored as strings: "0" reads as false, any other value as true, and the
        // setter writes "1" or "0".
        out.println("    public boolean dataBoolean(int i) { return !data(i).equals(\"0\"); }");
        out.println("    public void data(int i, int val) { data(i, String.valueOf(val)); }");
        out.println("    public void data(int i, long val) { data(i, String.valueOf(val)); }");
        out.println("    public void data(int i, double val) { data(i, String.valueOf(val)); }");
        out.println("    public void data(int i, boolean val) { data(i, (val ? \"1\" : \"0\")); }");
        out.println("    public String[][] results() { return results; }");
        out.println("    public void results(String[][] res) { results = res; }");
        if (propertyChangeSupport) {
            writePropertyChangeSupport(out);
        }

        // close the class statement
        out.println("}");
        out.println();

        // close the file
        out.flush();
        out.close();
    }

    void writePropertyChangeSupport(PrintWriter out) {
        out.println("    public void addPropertyChangeListener(PropertyChangeListener listener) {");
        // Support is created lazily on the first listener added; firePropertyChange checks for
        // null so beans with no listeners skip the call.
        out.println("        if (support == null) support = new SwingPropertyChangeSupport(this);");
        out.println("        support.addPropertyChangeListener(listener);");
        out.println("    }");

        out.println("    public void removePropertyChangeListener(PropertyChangeListener listener) {");
        out.println("        if (support != null) support.removePropertyChangeListener(listener);");
        out.println("    }");

        out.println("    public void firePropertyChange() {");
        // Firing with a null property name and null values signals that the bean as a whole may
        // have changed.
        out.println("        if (support != null) support.firePropertyChange(null, null, null);");
        out.println("    }");
    }

    void writeServices(Map app)
        throws Exception
    {
        // One bean file is written per service, in sorted name order.
        String[] names = names(app);
        for (int i = 0; i < names.length; i++) {
            writeBean((ServiceInfo)app.get(names[i]));
        }
    }

    void writeBean(ServiceInfo info)
        throws Exception
    {
        // open file
        String beanClass = cap(info.name) + "Bean";
        String appBeanClass = cap(appName) + "ServiceBean";

        String fname = directory + beanClass + ".java";
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fname)));

        // write preamble
        out.println("package "+ packageName +";");
        out.println();
        out.println("public class "+ beanClass +" extends "+ appBeanClass +" {");
        // The result cache, the results array and the result accessors are generated only when the
        // service declares result items.
        if (info.results.size() > 0) {
            out.println("    protected ResultBean[] resultBeans = null;");
        }

        // write the default constructor - sets the real name and allocates the data
        out.println();
        out.println("    // default constructor");
        out.println("    public "+ beanClass +"() {");
        // The uncapitalized service name goes to the base constructor, and the generated service
        // method sends it as bean.name.
        out.println("        super(\""+ info.name +"\");");
        // Slot i of data corresponds to position i in info.data; writeProperties relies on the
        // same indexing.
        out.println("        data = new String["+ info.data.size() +"];");
        if (info.results.size() > 0) {
            // An empty row array makes getResultBeanSize return 0 before any service call.
            out.println("        results = new String[0][];");
        }
        out.println("    }");

        writeProperties(out, info.data);
        if (info.results.size() > 0) {
            writeResults(out, info.results);
        }

        // close the class statement
        out.println("}");
        out.println();

        // close the file
        out.flush();
        out.close();
    }

    /**
     * Setters are generated only for input items, getters for every item; both use the item's list
     * index as the data slot.
     */
    void writeProperties(PrintWriter out, List data) {
        for (int i = 0; i < data.size(); i++) {
            ServiceInfo.Item item = (ServiceInfo.Item)data.get(i);
            if (item.in) {
                String name = cap(item.name);
                String type = item.jtype();
                out.println("    public void set"+ name +"("+ type +" val) {");
                out.println("        data("+ i +", val);");
                out.println("    }");
            }
        }
        for (int i = 0; i < data.size(); i++) {
            ServiceInfo.Item item = (ServiceInfo.Item)data.get(i);
            String name = cap(item.name);
            String type = item.jtype();
            // The getter delegates to the base bean accessor for the Java type, for example "int"
            // maps to dataInt and "String" to plain data.
            String method = "data"+ (type.equals("String") ? "" : cap(type));
            out.println("    public "+ type +" get"+ name +"() {");
            out.println("        return "+ method +"("+ i +");");
            out.println("    }");
        }
    }

    void writeResults(PrintWriter out, List data) {
        // The generated override drops the cached ResultBean wrappers, so getResultBean wraps the
        // new rows after each call.
        out.println("    public void results(String[][] res) {");
        out.println("        super.results(res);");
        out.println("        resultBeans = null;");
        out.println("    }");

        out.println("    public int getResultBeanSize() {");
        out.println("        return results.length;");
        out.println("    }");
        // The generated cache is allocated on first access with one slot per current row, and each
        // row is wrapped only once.
        out.println("    public ResultBean getResultBean(int index) {");
        out.println("        if (resultBeans == null)");
        out.println("            resultBeans = new ResultBean[results.length];");
        out.println("        if (resultBeans[index] == null)");
        out.println("            resultBeans[index] = new ResultBean(results[index]);");
        out.println("        return resultBeans[index];");
        out.println("    }");

        out.println("// Results inner class");
        // Each ResultBean wraps one row; column i of the row holds result item i.
        out.println("public static class ResultBean {");
        out.println("    String[] data;");
        out.println();
        out.println("    public ResultBean() {");
        out.println("    }");
        out.println("    public ResultBean(String[] data) {");
        out.println("        this.data = data;");
        out.println("    }");

        for (int i = 0; i < data.size(); i++) {
            ServiceInfo.Item item = (ServiceInfo.Item)data.get(i);
            String name = cap(item.name);
            String type = item.jtype();
            // Starts as the raw column access; each branch below wraps it in the parse expression
            // for the Java type.
            String code = "data["+ i +"]";
            if (type.equals("String")) {
                // strings are returned as they are
            }
            else if (type.equals("int")) {
                code = "Integer.parseInt("+ code +")";
            }
            else if (type.equals("long")) {
                code = "Long.parseLong("+ code +")";
            }
            else if (type.equals("double")) {
                code = "Double.parseDouble("+ code +")";
            }
            else if (type.equals("boolean")) {
                // Matches dataBoolean in the base bean: "0" reads false, anything else true.
                code = "!"+ code +".equals(\"0\")";
            }
            else {
                code = "UNKNOWN:"+ type;
            }

            out.println("    public "+ type +" get"+ name +"() {");
            out.println("        return "+ code +";");
            out.println("    }");
        }
        out.println("}");
    }

    String[] names(Map app) {
        // Keys are service names from parseSDL, sorted in natural string order.
        List keys = new ArrayList(app.keySet());
        Collections.sort(keys);
        String[] names = new String[keys.size()];
        keys.toArray(names);
        return names;
    }

    String quote(String s) {
        return "\""+ s +"\"";
    }

    String cap(String s) {
        // For example "order" becomes "Order"; an empty string throws
        // StringIndexOutOfBoundsException.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * The first argument starting with pre followed by "=" wins; for example "dir=out" with pre
     * "dir" returns "out", and defval is returned when none matches.
     */
    static String getParameter(String[] args, String pre, String defval) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith(pre+"=")) {
                return args[i].substring(pre.length()+1);
            }
        }
        return defval;
    }

    static void usage() {
        System.out.println("TCAGenerator sdl=<fname.sdl> [dir=<directory>] [package=<name>]");
    }

    public static void main(String[] args) {
        String fname = getParameter(args, "sdl", "");
        String dir = getParameter(args, "dir", "");
        // The directory is used as a prefix of file names, so a trailing slash is added when
        // missing.
        if (dir.length() > 0 && !dir.endsWith("/")) dir += "/";
        String pkg = getParameter(args, "package", "");

        // Without an sdl argument only the usage line is printed and nothing is generated.
        if (fname.length() == 0) {
            usage();
            return;
        }

        TCAGenerator generator = new TCAGenerator();
        try {
            if (dir.length() > 0) {
                // make sure the output directory exists
                File f = new File(dir);
                // Missing parent directories are created too, so generateFrom can open its output
                // files.
                if (!f.exists()) f.mkdirs();
                generator.setDirectory(dir);
            }
            if (pkg.length() > 0) {
                generator.setPackageName(pkg);
            }
            generator.generateFrom(fname);
        }
        catch (Exception e) {
            // Errors from parsing or writing are printed here and not rethrown.
            e.printStackTrace();
        }
    }

}
