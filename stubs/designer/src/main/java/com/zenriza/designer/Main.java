/*
 * Starts the designer stand-in under Equinox with every bundle of the class path:
 * java -cp CLASSPATH com.zenriza.designer.Main METADATA_FILE
 * A metadata file that does not exist yet starts as a copy of the sample one.
 */
package com.zenriza.designer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Main {
	public static void main(String[] args) throws Exception {
		Path metadata = Path.of(args[0]);
		if (Files.notExists(metadata))
			Files.copy(Path.of("stubs/salesforce/sample-metadata.xml"), metadata);
		System.setProperty("designer.metadata", metadata.toString());
		Path area = Files.createTempDirectory("designer");
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
		properties.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
		properties.put("osgi.install.area", area.toUri().toString());
		properties.put("osgi.clean", "true");
		properties.put("eclipse.application", "com.zenriza.designer.application");
		properties.put("osgi.framework.useSystemProperties", "false");
		properties.put("org.osgi.framework.system.packages.extra", "javax.servlet.jsp;version=2.0,javax.servlet.jsp.el;version=2.0,"
				+ "javax.servlet.jsp.tagext;version=2.0,javax.servlet.http,org.jdom,org.jdom.input,org.apache.commons.beanutils");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		// the jars that are no bundles make one bundle, org.apache.batik.css
		List<String> classPath = new ArrayList<>();
		TreeSet<String> packages = new TreeSet<>();
		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			Manifest manifest = manifest(file);
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			if (name == null) {
				classPath.add("external:" + file.getAbsolutePath());
				try (JarFile jar = new JarFile(file)) {
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String path = e.nextElement().getName();
						if (path.endsWith(".class") && path.indexOf('/') > 0)
							packages.add(path.substring(0, path.lastIndexOf('/')).replace('/', '.'));
					}
				}
			} else if (!name.split(";")[0].equals("org.eclipse.osgi")) {
				bundles.add(context.installBundle("reference:" + file.toURI()));
			}
		}
		List<String> exports = new ArrayList<>();
		for (String p : packages)
			exports.add(p + ";version=" + (p.startsWith("org.w3c.css.sac") ? "1.3.0" : "1.17.0"));
		Manifest batik = new Manifest();
		Attributes attributes = batik.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		attributes.putValue("Bundle-Version", "1.17.0");
		attributes.putValue("Bundle-ClassPath", String.join(",", classPath));
		attributes.putValue("Export-Package", String.join(",", exports));
		Path batikDir = Files.createDirectories(area.resolve("batik/META-INF")).getParent();
		try (OutputStream out = new FileOutputStream(batikDir.resolve("META-INF/MANIFEST.MF").toFile())) {
			batik.write(out);
		}
		bundles.add(context.installBundle("reference:" + batikDir.toUri()));

		for (Bundle bundle : bundles)
			if (bundle.getHeaders().get("Fragment-Host") == null)
				bundle.start(Bundle.START_ACTIVATION_POLICY);
		EclipseStarter.run(null);
		EclipseStarter.shutdown();
	}

	private static Manifest manifest(File file) throws Exception {
		if (file.isDirectory()) {
			File manifest = new File(file, "META-INF/MANIFEST.MF");
			if (!manifest.exists())
				return null;
			try (FileInputStream in = new FileInputStream(manifest)) {
				return new Manifest(in);
			}
		}
		try (JarFile jar = new JarFile(file)) {
			return jar.getManifest();
		}
	}
}
