/*
 * Tests a Console servlet against the Hibernate database: setup seeds two Parametro rows, then
 * each test passes an HQL query and a record limit through stub request and response proxies and
 * checks the HTML written back.
 */
package com.torravio.hbservices;

import static org.junit.Assert.*;

import com.torravio.common.conectivity.HbSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleTest {
	/**
	 * One servlet instance is shared by the setup and every test.
	 */
	private static Console console = new Console();

	@BeforeClass
	public static void setUp() throws Exception {
		console.init(null);
		Session s = HbSession.getInstance().getSession();
		s.beginTransaction();
		// Clearing the table first leaves exactly rows A and B; each value holds a '<' so the
		// tests can check that the output escapes it.
		s.createQuery("delete from Parametro").executeUpdate();
		for (String codigo : new String[] { "A", "B" }) {
			Map<String, Object> p = new HashMap<>();
			p.put("codigo", codigo);
			p.put("valor", "v<" + codigo);
			s.save("Parametro", p);
		}
		s.getTransaction().commit();
		s.close();
	}

	private static String run(String pHQL, String pRecords) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("hql", pHQL);
		params.put("records", pRecords);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ConsoleTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (o, m, a) -> params.get(a[0]));
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ConsoleTest.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, (o, m, a) -> m.getName().equals("getWriter") ? pw : null);
		console.service(request, response);
		return sw.toString();
	}

	@Test
	public void listaTodasLasFilas() throws Exception {
		String page = run("select p.codigo, p.valor from Parametro p order by p.codigo", "x");
		assertTrue(page, page.contains("<tr><td align='center'>A</td><td align='center'>v&lt;A</td></tr>"));
		assertTrue(page, page.contains("<td align='center'>B</td>"));
		assertTrue(page, page.contains("<th>java.lang.String</th>"));
	}

	@Test
	public void limitaLosRegistros() throws Exception {
		String page = run("select p.valor from Parametro p", "1");
		// Splitting on "<td" gives one more piece than there are cells, so a limit of 1 with one
		// selected column must give exactly one cell.
		assertEquals(page, 1, page.split("<td").length - 1);
	}

	@Test
	public void muestraElError() throws Exception {
		String page = run("from Nada where x<1", "0");
		assertTrue(page, page.contains("Nada is not mapped"));
		assertTrue(page, page.contains("x&lt;1"));
		assertFalse(page, page.contains("<tr>"));
	}
}
