/*
 * Builds the Appenv that Environment caches, by finding an appenv properties file and reconciling
 * its old and new environment names. Sources are tried in order: the path in the
 * lion.custom.meta.config.path system property, then a file next to WEB-INF or an appenv classpath
 * resource, then /data/webapps/appenv, and finally a built-in dev default. Load failures are
 * printed to stderr and treated as absent. In the first source found, an env value decides both
 * names, otherwise deployenv does, and a lion.env system property then overrides env alone.
 */
package com.dianping.lion;

import com.dianping.lion.client.util.PropertiesUtils;
import com.dianping.lion.client.util.StringUtils;

import java.net.URL;
import java.util.Properties;

public class EnvironmentLoader {

	public static Appenv loadAppenv() {
		Appenv appenv = new Appenv();
		Properties localEnv = loadAppenvFromCustomConfig();

		if (localEnv == null) {
			localEnv = loadLocalAppenv();
		}
		if (localEnv == null) {
			localEnv = loadDefaultAppenv();
		}

		printAppenv("Local Appenv", localEnv);

		// Example: env=ppe gives env ppe and deployenv prelease; a file with only
		// deployenv=product gives deployenv product and env prod. With neither key present, both
		// names stay null.
		String env = localEnv.getProperty("env");
		if (StringUtils.isEmpty(env)) {
			String deployenv = localEnv.getProperty("deployenv");
			appenv.setDeployenv(deployenv);
			appenv.setEnv(convertToNew(deployenv));
		} else {
			appenv.setEnv(env);
			appenv.setDeployenv(convertToOld(env));
		}

		// Applied after deployenv is derived, so with env=test in the file and -Dlion.env=prod the
		// result is env prod and deployenv qa.
		if(null != System.getProperty("lion.env")) {
			appenv.setEnv(System.getProperty("lion.env"));
		}

		appenv.setSwimlane(StringUtils.trimToNull(localEnv.getProperty("swimlane")));
		appenv.setSet(StringUtils.trimToNull(localEnv.getProperty("set")));

		System.out.println(appenv);
		return appenv;
	}

	private static void printAppenv(String source, Properties appenv) {
		if (appenv == null) {
			System.out.println(source + ": null");
		} else {
			StringBuilder buf = new StringBuilder(256);
			buf.append(source).append(": ");

			String deployenv = appenv.getProperty("deployenv");
			buf.append("deployenv").append(" [");
			buf.append(deployenv);
			buf.append("], ");

			String newEnv = appenv.getProperty("env");
			buf.append("env").append(" [");
			buf.append(newEnv);
			buf.append("]");

			System.out.println(buf.toString());
		}
	}

	public static Properties loadAppenvFromCustomConfig() {
		Properties props = null;
		// An unset property means no custom source; adaptSET passes the null through, so the
		// caller moves on to the next source.
		String appenvPath = System.getProperty("lion.custom.meta.config.path");
		if (appenvPath != null) {
			try {
				props = PropertiesUtils.loadFromFileSystem(appenvPath);
			} catch (Throwable e) {
				System.err.println(String.format("failed to load [%s]", appenvPath));
				e.printStackTrace(System.err);
			}
		}
		return adaptSET(props);
	}

	public static Properties loadLocalAppenv() {
		Properties props = null;
		// The location of the jar or classes directory holding Environment decides where the
		// appenv file is looked for.
		URL url = Environment.class.getProtectionDomain().getCodeSource().getLocation();
		if (url != null) {
			String path = url.getPath();

			// Example: a path /srv/app/WEB-INF/lib/lion.jar yields the file /srv/app/appenv.
			int idx = path.indexOf("WEB-INF");
			if (idx != -1) { // web
				String p = path.substring(0, idx) + "appenv";
				try {
					props = PropertiesUtils.loadFromFileSystem(p);
				} catch (Throwable e) {
					System.err.println("failed to load appenv from file: " + p);
					e.printStackTrace(System.err);
				}
			} else { // jar
				try {
					props = PropertiesUtils.loadFromClassPath("appenv");
				} catch (Throwable e) {
					System.err.println("failed to load appenv from classpath");
					e.printStackTrace(System.err);
				}
			}
		}

		if (props == null) {
			try {
				props = PropertiesUtils.loadFromFileSystem("/data/webapps/appenv");
			} catch (Throwable e) {
				System.err.println("failed to load /data/webapps/appenv");
				e.printStackTrace(System.err);
			}
		}
		// Never returns null: with no file found, it hands back the dev default.
		return props == null ? loadDefaultAppenv() : adaptSET(props);
	}

	/**
	 * Modifies the given properties in place: a non-empty cell overwrites set, so cell takes
	 * precedence when both keys are present.
	 */
	private static Properties adaptSET(Properties props) {
		if (null == props) {
			return props;
		}
		if (StringUtils.isNotEmpty(props.getProperty("cell"))) {
			props.setProperty("set", props.getProperty("cell"));
		}
		return props;
	}

	/**
	 * Default when no file exists: both names are dev, with no swimlane or set.
	 */
	private static Properties loadDefaultAppenv() {
		Properties props = new Properties();
		props.put("deployenv", Environment.ENV_DEV);
		props.put("env", Environment.ENV_DEV);
		return props;
	}

	/**
	 * Called only with a non-empty env, so newEnv is not null here. test, ppe and prod map to qa,
	 * prelease and product; dev, staging and any other name pass through unchanged.
	 */
	private static String convertToOld(String newEnv) {
		if(newEnv.equalsIgnoreCase(Environment.ENV_TEST)) {
			return Environment.ENV_QA;
		} else if(newEnv.equalsIgnoreCase(Environment.ENV_PPE)) {
            return Environment.ENV_PRELEASE;
        } else if(newEnv.equalsIgnoreCase(Environment.ENV_PROD)) {
            return Environment.ENV_PRODUCT;
        }
		return newEnv;
	}

	/**
	 * Inverse of convertToOld for qa, prelease and product. Any other name, null included, is
	 * returned as is.
	 */
	private static String convertToNew(String oldEnv) {
		if(oldEnv == null) {
			return null;
		} else if(oldEnv.equalsIgnoreCase(Environment.ENV_QA)) {
			return Environment.ENV_TEST;
		} else if(oldEnv.equalsIgnoreCase(Environment.ENV_PRELEASE)) {
            return Environment.ENV_PPE;
        } else if(oldEnv.equalsIgnoreCase(Environment.ENV_PRODUCT)) {
            return Environment.ENV_PROD;
        }
		return oldEnv;
	}

	/**
	 * Holds the resolved names; env and deployenv are trimmed by their setters, while swimlane and
	 * set are stored as given because loadAppenv applies trimToNull before setting them.
	 */
	static class Appenv {
		private String deployenv;
		private String env;
		private String swimlane;
		private String set;

		public String getEnv() {
			return env;
		}

		public void setEnv(String env) {
			this.env = StringUtils.trim(env);
		}

		public String getDeployenv() {
			return deployenv;
		}

		public void setDeployenv(String deployenv) {
			this.deployenv = StringUtils.trim(deployenv);
		}

		public String getSwimlane() {
			return swimlane;
		}

		public void setSwimlane(String swimlane) {
			this.swimlane = swimlane;
		}

		public String getSet() {
			return set;
		}

		public void setSet(String set) {
			this.set = set;
		}

		/**
		 * Writes deployenv, env and swimlane as key=value lines, each ended by the platform line
		 * separator.
		 */
		public String content() {
			StringBuilder buf = new StringBuilder(256);
			String nl = System.getProperty("line.separator");
			buf.append("deployenv").append('=').append(deployenv).append(nl);
			buf.append("env").append('=').append(env).append(nl);
			buf.append("swimlane").append('=').append(swimlane).append(nl);

			return buf.toString();
		}

		@Override
		public String toString() {
			return String.format("Appenv: deployenv [%s], env [%s], swimlane [%s], set [%s]", deployenv, env, swimlane, set);
		}
	}
}
