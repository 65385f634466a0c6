/*
 * Gives a servlet its name, its context and its init parameters. Each parameter is a String array
 * stored under its name. The table passed to the constructor is kept as it is and returned by
 * getInitParameters, so changes made to it show up in every later lookup.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

//
//  ServletConfig backed by a table of init parameter value arrays.
//
public final class ServletConfigImpl implements ServletConfig {
    private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";
    protected String servletName;
    protected ServletContextImpl servletContext;
    protected Hashtable initParameters;

    public ServletConfigImpl(String servletName, ServletContextImpl servletContext, Hashtable initParameters) {
        this.servletName = servletName;
        this.servletContext = servletContext;
        this.initParameters = initParameters;
    }

//
// ServletConfig implementation
//
    public final String getInitParameter(String name) {
        Object values = initParameters.get(name);
        // Returns only the first of several values, and null when the name is absent.
        return (values == null) ? null : ((String[])values)[0];
    }

    public final String[] getInitParameterValues(String name) {
        Object values = initParameters.get(name);
        return (values == null) ? null : (String[]) values;
    }

    public final Enumeration getInitParameterNames() {
        return initParameters.keys();
    }

    public final Hashtable getInitParameters() {
        return initParameters;
    }

    public final ServletContext getServletContext() {
        return servletContext;
    }

    public final String getServletName() {
        return servletName;
    }
}
