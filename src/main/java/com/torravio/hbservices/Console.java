/*
 * Serves an HTML page with a form that takes an HQL query and a row limit, runs the query in a
 * session from the shared HbSession, and shows each result as a table row. service writes the
 * form, echoing the submitted query escaped, then calls getData, which builds the rows in a string
 * buffer through printObject. For the first result, printHeader labels the columns with the
 * runtime class names of that result's values. A failure shows escaped exception text in place of
 * rows.
 */
package com.torravio.hbservices;

import com.torravio.common.conectivity.HbSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Consola para Hibernate
 */
public class Console extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "text/html; charset=windows-1252";
	private HbSession hb;

	public void init(ServletConfig config) throws ServletException {		
		try {
			// If the HbSession lookup fails, init throws a ServletException, so the container does
			// not put the servlet in service.
			hb=HbSession.getInstance();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head><title>Console</title></head>");
		out.println("<body>");
		out.println("<H1>HQL Console</H1><form action='console' method='post'>");
		out.println("<br><b>Numero de Registros:</b><input type='text' name='records' value='0'>");
		out.println("<br><b>HQL</b><br><textarea style='width:90%;height:180' name='hql'>");
		// On a first load with no hql parameter, the textarea stays empty and no result table is
		// written.
		String hql= request.getParameter("hql");
		if (hql!=null)
			out.println(escapeHtml(hql.trim()));
		int records = 0;
		try{
			// A missing or non-numeric value, such as "abc", leaves records at 0, which lists
			// every row.
			records=Integer.parseInt(request.getParameter("records"));
		}catch(Exception e){
			records=0;
		}
		out.println("</textarea><br>");
		out.println("<br><input type='submit' value='Ejecutar'></form>");
		out.println("<h2>Resultado</h2>");
		out.println("<p align='center'>");
		if (hql!=null){
			out.print("<table width='90%'>");
			out.print(this.getData(hql,records));
			out.print("</table>");
		}
		out.println("</p>");
		out.println("</body></html>");
		out.close();
	}
	public String getData(String pHQL,int pRecords) {
		Session s = null;
		PrintWriter pw = null;
		try {
			StringWriter sw = new StringWriter();
			pw = new PrintWriter(sw);
			s = hb.getSession();
			Query q = s.createQuery(pHQL);
			// first makes printObject write the header row only before the first result.
			boolean first=true;
			// A limit of 1 or more scrolls the results and stops after that many, so a limit of 3
			// over 10 rows prints 3. Zero or a negative value loads the full list.
			if (pRecords>=1){
				ScrollableResults r=q.scroll();
				int i=0;
				while(r.next()){
					this.printObject(r.get(),pw,first);
					first=false;
					i++;
					if (i==pRecords){
						break;
					}
				}
			}else{
				List l = q.list();			
				for (Object o : l) {
					this.printObject(o, pw,first);
					first=false;
				}
			}
			return sw.toString();
		} catch (Exception e) {
			// Errors from parsing or running the query are returned as escaped text, so they
			// appear inside the table element.
			return escapeHtml(e.toString() + " " + e.getMessage());
		} finally {
			// The session and the writer are closed in separate try blocks, so a failed close does
			// not skip the other. If getSession threw, s is null and that exception is only
			// printed.
			try {
				s.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				pw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void printObject(Object pObject,PrintWriter pw,boolean pFirst) throws Exception {		
		if (pFirst)
			this.printHeader(pObject,pw);
		
		pw.print("<tr>");
		// Multi-column selects return Object[] and get one cell per element, while a single value
		// gets one cell.
		if (pObject instanceof Object[]) {
			for (Object o : (Object[]) pObject) {
				try{
					// String.valueOf renders null as "null", so the catch is reached only if
					// toString throws.
					pw.print("<td align='center'>"+escapeHtml(String.valueOf(o))+"</td>");
				}catch(Exception e){
					pw.print("<td align='center'>SIN VALOR</td>");
				}
			}
		} else{
			try{
				pw.print("<td align='center'>"+escapeHtml(String.valueOf(pObject))+"</td>");
			}catch(Exception e){
				pw.print("<td align='center'>SIN VALOR</td>");
			}
		}
		pw.print("</tr>");
	}

	private void printHeader(Object pObject,PrintWriter pw) throws Exception {		
		pw.print("<tr>");
		if (pObject instanceof Object[]) {
			for (Object o : (Object[]) pObject) {
				try{
					// A null element has no class, so getClass throws and its header cell is left
					// blank.
					pw.print("<th>"+o.getClass().getName()+"</th>");
				}catch(Exception e){
					pw.print("<th>&nbsp;</th>");
				}
			}
		} else{
			try{
				pw.print("<th>"+pObject.getClass().getName()+"</th>");
			}catch(Exception e){
				pw.print("<th>&nbsp;</th>");
			}
		}
		pw.print("</tr>");
	}

	/**
	 * Escapa los caracteres especiales de HTML en el texto dado.
	 */
	private static String escapeHtml(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again. A null text throws NullPointerException.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
