package com.torravio.common.conectivity;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Unica fabrica de sesiones de Hibernate, creada desde hibernate.cfg.xml
 */
public class HbSession {
	private static HbSession instance;
	private final SessionFactory factory;

	private HbSession() {
		factory = new Configuration().configure().buildSessionFactory();
	}
	/**
	 * Synchronized so concurrent first calls build one factory; if building fails, instance stays
	 * null and the next call retries.
	 */
	public static synchronized HbSession getInstance() throws Exception {
		if (instance == null)
			instance = new HbSession();
		return instance;
	}
	/**
	 * Abre una sesion nueva; quien la pide la cierra.
	 */
	public Session getSession() {
		return factory.openSession();
	}
}
