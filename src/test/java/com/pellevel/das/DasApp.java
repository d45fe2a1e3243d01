/*
 * Builds a throwaway deployment tree for tests, plus two helpers. create copies the files in the
 * working directory's config/ into a fresh temp tree and appends the given settings to its
 * opcdas.properties. It then sets the user.dir system property to that tree's app/bin. freePort
 * finds an unused TCP port, and response gives a servlet response whose only working method is
 * getWriter.
 */
package com.pellevel.das;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletResponse;

/**
 * 测试用的部署目录: base/app/config(复制 config/ 并追加设置), base/app/bin 为 user.dir
 */
public class DasApp {

	public static File create(String... settings) throws IOException {
		File base = Files.createTempDirectory("opcdas").toFile();
		File config = new File(base, "app/config");
		config.mkdirs();
		new File(base, "app/bin").mkdirs();
		for (File f : new File("config").listFiles()) {
			Files.copy(f.toPath(), new File(config, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The file is opened in append mode, so each "key=value" setting follows the copied
		// contents.
		FileWriter w = new FileWriter(new File(config, "opcdas.properties"), true);
		for (String s : settings) {
			w.write(s + "\n");
		}
		w.close();
		// Each call moves user.dir to the newest tree; trees from earlier calls stay on disk.
		System.setProperty("user.dir", new File(base, "app/bin").getPath());
		return base;
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS choose. The socket is closed before returning, so the port is free
		// only until something else binds it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** 只有 getWriter 的 HttpServletResponse */
	public static HttpServletResponse response(StringWriter body) {
		final PrintWriter writer = new PrintWriter(body);
		return (HttpServletResponse) Proxy.newProxyInstance(DasApp.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every other call returns null. That is fine for void methods, but a
						// method returning a primitive, such as isCommitted, throws
						// NullPointerException on unboxing.
						return method.getName().equals("getWriter") ? writer : null;
					}
				});
	}
}
