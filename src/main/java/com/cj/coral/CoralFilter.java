/*
 * Redirects each HTTP request to the Coral proxy form of its host, built as the host or its mapped
 * name plus ".nyud.net:8080" with the same URI and query, unless the request came from the proxy
 * or asks to bypass it. Host mappings live as a Hashtable in a servlet context attribute, loaded
 * from a key=value file named by the config init parameter. Each request rechecks that file's
 * modification time and reloads the table when it changes. init or setFilterConfig must run before
 * doFilter, because every path reads config.
 */
package com.cj.coral;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CoralFilter implements Filter, Coral_Const
{
	private FilterConfig config;
	/**
	 * Static, so after any instance has run init, setFilterConfig on every instance does nothing.
	 */
	private static boolean no_init = true;
	private long lastDate;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.config = filterConfig;
		no_init = false;
		lastDate = 0L;
		System.out.println("Coral CDN Redirect filter "+CPR+" "+VERSION);
  		initRoute(config.getServletContext());
	}

	public void destroy() {
		config = null;
	}

	public FilterConfig getFilterConfig() {
		return config;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		if(no_init)
		{
          no_init = false;
          config = filterConfig;
		  lastDate = 0L;
		  System.out.println("Coral CDN Redirect filter "+CPR+" "+VERSION);
   		  initRoute(config.getServletContext());
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	throws IOException, ServletException
	{
		// Rereads the file only when its timestamp has changed; a missing file reports 0, equal to
		// the initial lastDate, so no table is loaded.
		initRoute(config.getServletContext());
		// requestBack from server
		if(requestBack((HttpServletRequest)req)) {
			chain.doFilter(req, res);
		} else {
			// redirect
			HttpServletResponse response = (HttpServletResponse)res;
			HttpServletRequest request =  (HttpServletRequest)req;
			StringBuffer newURL = new StringBuffer("http://");
			String host = getRedirection(request.getServerName());
			newURL.append((host != null ? host : request.getServerName())+".nyud.net:8080");
			newURL.append(request.getRequestURI());
			String query_string = request.getQueryString();
			if(query_string != null && query_string.length() > 0) {
				newURL.append("?").append(query_string);
			}
			response.sendRedirect(newURL.toString());
		} 
	}

	public void addRedirection(String hostname, String newHostname) {
		ServletContext context = config.getServletContext();
		Hashtable hostTable = (Hashtable)context.getAttribute(REDIRECTFILTER);
		if(hostTable == null) {
			hostTable = new Hashtable();
			context.setAttribute(REDIRECTFILTER, hostTable);
		}
		hostTable.put(hostname, newHostname);
	}

	/**
	 * Requests marked as coming through the proxy, or whose query ends with coral-no-serve, pass
	 * to the chain; otherwise the proxy's own fetch would be redirected again.
	 */
	public boolean requestBack(HttpServletRequest request) {
		// check the header
		String userAgent = request.getHeader("User-Agent");
		if(userAgent != null && userAgent.indexOf("CoralWebPrx") >= 0) {
			return true;
		}
		String proxy_agent = request.getHeader("Via");
		if(proxy_agent != null && proxy_agent.indexOf("CoralWebPrx") >= 0) {
			return true;
		}
		String query_string = request.getQueryString();
		if(query_string != null && query_string.endsWith("coral-no-serve")) {
			return true;
		}
		return false;
	}

	public String getRedirection(String host) {
		Hashtable hostTable = (Hashtable)config.getServletContext().getAttribute(REDIRECTFILTER);
		if(hostTable == null) {
			return null;
		}
		return (String)hostTable.get(host);
	}

	public void removeRedirection(String hostname) {
		Hashtable hostTable = (Hashtable)config.getServletContext().getAttribute(REDIRECTFILTER);
		if(hostTable == null) {
			return;
		}
		hostTable.remove(hostname);
	}

	public void initRoute(ServletContext context) {
		String filename = config.getInitParameter(CONFIG);
		if(filename == null) {
			return;
		}
		long date = lookupFile(context, filename).lastModified();
		if(date != lastDate) {
			lastDate = date;
			// Replaces the whole table, so entries added through addRedirection are lost on
			// reload.
			context.setAttribute(REDIRECTFILTER, readFile(context, filename));
		}
	}
	
	private Hashtable readFile(ServletContext context, String filename) {
		Hashtable hashtable = new Hashtable();
		try {	
			
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(context, filename))));
			
			String lineRead;
			while((lineRead = in.readLine()) != null) {
				lineRead = lineRead.trim();
				if (lineRead.length() == 0) continue;
				
				int equalsPos = lineRead.indexOf("=");
				// Needs a non-empty key and value: "a=b" has equalsPos 1 within length 3 and is
				// kept, while "=b" and "a=" are dropped.
				if(equalsPos > 0 && equalsPos < lineRead.length()-1) {
					// skip comment lines
					if(lineRead.charAt(0) == '#' || lineRead.startsWith("//")) continue;
					hashtable.put(lineRead.substring(0, equalsPos).trim(), lineRead.substring(equalsPos+1).trim());
				}
				
			}
			in.close();
		} catch(Exception e){
		}
		// A read failure leaves whatever entries were parsed before it, possibly none.
		return hashtable;
	}

    private File lookupFile(ServletContext context, String filename) {
		File file = new File(filename);
		if(file.isAbsolute()) { return file; }
		// Relative names resolve against the web application's root directory.
		return new File(context.getRealPath("/"), filename);
	} 

}
