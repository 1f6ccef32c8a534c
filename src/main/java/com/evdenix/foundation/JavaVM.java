package com.evdenix.foundation;

import com.evdenix.foundation.log.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides means of retrieving both specification and implementation version of the Java Virtual Machine,
 * and of detecting the vendor, based on system properties.
 */
public class JavaVM {
	
	public static final String JAVA_VERSION_SYSTEM_PROPERTY_NAME = "java.version";
	
	public static final String JAVA_SPEC_VERSION_SYSTEM_PROPERTY_NAME = "java.specification.version";
	
	public static final String JAVA_VENDOR_SYSTEM_PROPERTY_NAME = "java.vendor";
	
	public static final String JAVA_VMNAME_SYSTEM_PROPERTY_NAME = "java.vm.name";
	
	public static final String VERSION_NA = "N/A";

    public static final String VENDOR_NA = "N/A";
	
	/**
	 * Defines the Java Specification Version identifiers.
	 */
	public static enum SpecificationVersion {
		VERSION_1_0("1.0"), VERSION_1_1("1.1"), VERSION_1_2("1.2"),
		VERSION_1_3("1.3"), VERSION_1_4("1.4"),
		VERSION_1_5("1.5"), VERSION_1_6("1.6"), VERSION_1_7("1.7"),
		VERSION_1_8("1.8"), VERSION_1_9("9"), VERSION_1_10("10"),
		VERSION_1_11("11"),
		VERSION_UNKNOWN("N/A");

		/**
		 * Returns the current system's specification version identifier.
		 * If the system property specifying this identifier cannot be accessed,
		 * {@link JavaVM.SpecificationVersion#VERSION_UNKNOWN} will be returned. If the identifier is not
		 * a known one, an error message will be logged and {@link JavaVM.SpecificationVersion#VERSION_UNKNOWN} returned.
		 * @return current system's specification version identifier.
		 */
		public static SpecificationVersion getCurrent() {
			String current = JavaVM.getSpecificationVersion();
			// A denied property read arrives here as "N/A" and maps to unknown without the error
			// log below.
			if(current.equals(VERSION_NA)) {
				return VERSION_UNKNOWN;
			}
			for(SpecificationVersion spec: values()) {
				if(current.equals(spec.versionId)) {
					return spec;
				}
			}
			log.error(LogKey.ERROR_UNKNOWN_SPEC, "Unable to resolve Java specification version of this JVM, returning {0}", VERSION_UNKNOWN);
			return VERSION_UNKNOWN;
		}
		
		private String versionId;
		
		private SpecificationVersion(String versionId) {
			this.versionId = versionId;
		}
		
		/**
		 * This method returns specification version's identifier, which is a String of the following format:
		 * {@code major_version.minor_version}, e.g., version 1.7 specification identifier will be {@code 1.7},
		 * and from version 9 on the major version alone, e.g., {@code 9}.
		 * @return this specification version's identifier.
		 */
		public String getSpecificationVersion() {
			return versionId;
		}
		
		/**
		 * Returns specification version's identifier.
		 * @return this specification version's identifier.
		 * @see #getSpecificationVersion()
		 */
		public String toString() {
			return getSpecificationVersion();
		}
	}
	
	/**
	 * Defines Java Virtual Machine vendor name interface.
	 */
	public static interface Vendor {
		/**
		 * Returns vendor name.
		 * @return vendor name string
		 */
		public String getName();
		
		/**
		 * Resolves Java Virtual Machine version from this vendor.
		 * @return Java Virtual Machine identifier.
		 */
		public Version resolveVersion();
		
	}
	
	/**
	 * Defines Java Virtual Machine Version interface.
	 * The interplay between the methods provided by this interface can be considered as a means of implementing unique JVM identifier,
	 * where {@link #getVendor()} and {@link #getSpecificationVersion()}, and optionally {@link #getImplementationVersion()} should suffice in 
	 * most use cases.
	 * 
	 * Depending on the integrity of the value returned by {@link #getImplementationVersion()}, consider it as an additional source of data when
	 * differentiating between various implementations.
	 * 
	 * Implementations are expected to provide {@link #hashCode()} and {@link #equals(Object)} methods.
	 */
	public static interface Version {
		/**
		 * Returns JVM vendor.
		 * @return JVM vendor.
		 */
		public Vendor getVendor();
		
		
		/**
		 * Returns JVM Implementation Version string as returned by {@link System#getProperty(String)} call on {@link JavaVM#JAVA_VERSION_SYSTEM_PROPERTY_NAME},
		 * or returns {@link JavaVM#VERSION_NA} if the property cannot be accessed (security exception).
		 * @return JVM implementation version string.
		 */
		public String getImplementationVersion();
		
		/**
		 * Returns JVM Specification Version, wrapped in {@link JavaVM.SpecificationVersion}.
		 * If the version cannot be resolved, {@link JavaVM.SpecificationVersion#VERSION_UNKNOWN} will be returned.
		 * @return JVM Specification Version.
		 */
		public SpecificationVersion getSpecificationVersion();
		
		/**
		 * This method should return unique, identifier (name) for this version type.
		 * It could be e.g., OPENJDK6, ORACLEJAVA7.
		 * @return JVM Name for this implementation
		 */
		public String getIdentifier();
		
	}
	
	/**
	 * Defines signature for Java Virtual Machine version on all <b>versions 6</b> platforms.
	 */
	public static abstract class Java6 extends DefaultVersion {
		/**
		 * The specification version is fixed by the class rather than read from the running VM.
		 */
		@Override
		public SpecificationVersion getSpecificationVersion() {
			return SpecificationVersion.VERSION_1_6;
		}
	}
	
	/**
	 * Defines signature for Java Virtual Machine version on all <b>versions 7</b> platforms.
	 */
	public static abstract class Java7 extends DefaultVersion {
		@Override
		public SpecificationVersion getSpecificationVersion() {
			return SpecificationVersion.VERSION_1_7;
		}
	}
	
	/**
	 * Defines signature for Java Virtual Machine version on all <b>versions 8</b> platforms.
	 */
	public static abstract class Java8 extends DefaultVersion {
		@Override
		public SpecificationVersion getSpecificationVersion() {
			return SpecificationVersion.VERSION_1_8;
		}
	}
	
	/**
	 * This enum lists the known Java Virtual Machine vendors together with their version identifiers.
	 */
	public static enum VendorName implements Vendor {
		/**
		 * Declaration order decides ties in resolve(). Both constants list "Oracle Corporation",
		 * so on the java.vendor fallback OPENJDK is returned for that value.
		 */
		OPENJDK(getOpenJDKVersionPatterns(),
				new String[]{"OpenJDK.*"},
				new String[]{"Oracle Corporation", "Sun Microsystems Inc."}
		),
		ORACLE(getOracleVersionPatterns(),
				new String[]{"Java HotSpot\\(TM\\).*"},
				new String[]{"Oracle Corporation"}
		);
		
		public static boolean isEqual(Vendor first, Object second) {
			if (first == second) return true;
	        if (first == null || second == null) return false;
	        // The exact class comparison means a VendorName constant never equals a generic
	        // vendor, even with the same name. Two generic vendors compare by name only.
	        if (first.getClass() != second.getClass()) return false;
	        Vendor otherV = (Vendor) second;
	        return first.getName().equals(otherV.getName());
		}
		
		
		/**
		 * Resolves Java Virtual Machine Vendor and it's name.
		 * @return resolved vendor name, or a vendor named after the {@link JavaVM#JAVA_VENDOR_SYSTEM_PROPERTY_NAME} property
		 * in case it could not be resolved to a known one.
		 */
		public static Vendor resolve() {
			// The java.vendor fallback runs only when reading java.vm.name throws
			// SecurityException. A readable name that matches no pattern goes straight to the
			// generic vendor below.
			try {
				String name = System.getProperty(JavaVM.JAVA_VMNAME_SYSTEM_PROPERTY_NAME);
				log.trace(LogKey.TRACE_JAVA_VM_NAME_PROPERTY, "Property java.vm.name: {0}", name);
				for(VendorName vendor: VendorName.values()) {
					log.trace(LogKey.TRACE_VENDORNAME_RESOLVE_VENDOR, "Vendor name: {0}", vendor);
					if(vendor.matchVMVendorName(name)) {
						return vendor;
					}
				}
			} catch(SecurityException e) {
				log.warn(LogKey.WARN_VMNAME_FALLBACK,
						"Unable to access required system property '{0}' required to resolve JVM vendor. Falling back to resolving through {1} property. IMPORTANT: this method *cannot* distinguish between all possible JVM variants!",
						JavaVM.JAVA_VMNAME_SYSTEM_PROPERTY_NAME, JavaVM.JAVA_VENDOR_SYSTEM_PROPERTY_NAME);
				try {
					String name = System.getProperty(JavaVM.JAVA_VENDOR_SYSTEM_PROPERTY_NAME);
					for(VendorName vendor: VendorName.values()) {
						if(vendor.matchVendorName(name)) {
							return vendor;
						}
					}
				} catch(SecurityException e2) {
					log.warn(LogKey.WARN_NO_ACCESS_SYS_PROPERTIES,
							"Access to system properties '{0}' and '{1}' was denied by security manager. Unable to resolve JVM vendor to known types.",
							JavaVM.JAVA_VMNAME_SYSTEM_PROPERTY_NAME, JavaVM.JAVA_VENDOR_SYSTEM_PROPERTY_NAME);
				}
			}
			// Generic vendor for VMs matching no constant. Its name re-reads java.vendor on every
			// call, and its version is always an UndefinedVersion.
			return
					  new Vendor() {
				
				@Override
				public String getName() {
					return getVendorString();
				}
				
				@Override
				public Version resolveVersion() {
					// Each call builds a new UndefinedVersion; equality, not identity, relates
					// them.
					return new UndefinedVersion(this);
				}
				
				public String toString() {
					return this.getName();
				}
				
				public int hashCode() {
					return this.getName().hashCode();
				}
				
				public boolean equals(Object other) {
					return VendorName.isEqual(this, other);
				}
			};
		}
		
		private static Map<Pattern, Version> getOracleVersionPatterns() {
			Map<Pattern, Version> patterns = new HashMap<Pattern, Version>();
			patterns.put(Pattern.compile("1.6.0_.*"), ORACLEJAVA6);
			patterns.put(Pattern.compile("1.6"), ORACLEJAVA6);
			patterns.put(Pattern.compile("1.7.0_.*"), ORACLEJAVA7);
			patterns.put(Pattern.compile("1.7"), ORACLEJAVA7);
			patterns.put(Pattern.compile("1.8.0_.*"), ORACLEJAVA8);
			patterns.put(Pattern.compile("1.8"), ORACLEJAVA8);
			return patterns;
		}
		
		private static Map<Pattern, Version> getOpenJDKVersionPatterns() {
			Map<Pattern, Version> patterns = new HashMap<Pattern, Version>();
			patterns.put(Pattern.compile("1.6.0_.*"), OPENJDK6);
			patterns.put(Pattern.compile("1.6"), OPENJDK6);
			patterns.put(Pattern.compile("1.7.0_.*"), OPENJDK7);
			patterns.put(Pattern.compile("1.7"), OPENJDK7);
			patterns.put(Pattern.compile("1.8.0_.*"), OPENJDK8);
			patterns.put(Pattern.compile("1.8"), OPENJDK8);
			return patterns;
		}
		
		private VendorName(Map<Pattern, Version> versionPatterns, String[] vmNamePatterns, String[] vendorNames) {
			Set<Pattern> definingVMNamePatterns = new CopyOnWriteArraySet<Pattern>();
			for(String pattern: vmNamePatterns) {
				definingVMNamePatterns.add(Pattern.compile(pattern));
			}
			this.vmNamePatterns = definingVMNamePatterns;
			// The copy into ConcurrentHashMap rejects null values. The version constants such as
			// ORACLEJAVA6 must therefore already be assigned when this enum initializes. They are
			// created without touching VendorName, which keeps that order.
			this.versionPatterns = new ConcurrentHashMap<Pattern, Version>(versionPatterns);
			this.vendorNames = new CopyOnWriteArraySet<String>(Arrays.asList(vendorNames));
		}
		
		@Override
		public String getName() {
			return name();
		}
		
		@Override
		public Version resolveVersion() {
			// The specification version decides first, and "1.7" matches only the "1.7" key. Keys
			// ending in "_.*" fit implementation strings like "1.7.0_80", which are consulted only
			// when the specification is unknown.
			SpecificationVersion specVersion = SpecificationVersion.getCurrent();
			log.trace(LogKey.TRACE_VENDORNAME_RESOLVE_VRSN_VM_SPEC, "Current specification version: {0}", specVersion);
			// A known specification without a matching key, such as 1.5, yields UndefinedVersion
			// without consulting java.version.
			if(specVersion != SpecificationVersion.VERSION_UNKNOWN){
				// Key order is unspecified, but the shown keys of different versions never
				// full-match the same input, so the result does not depend on iteration order.
				for(Pattern pattern: this.versionPatterns.keySet()) {
					log.trace(LogKey.TRACE_VENDORNAME_RESOLVE_VRSN_MATCH, "Matching pattern '{0}' to value '{1}'", pattern, specVersion.getSpecificationVersion());
					Matcher matcher = pattern.matcher(specVersion.getSpecificationVersion());
					if(matcher.matches()) {
						return this.versionPatterns.get(pattern);
					}
				} 
			} else {
				// Let's try with getImplementationVersion
				String implVersion = getImplementationVersion();
				if(!implVersion.equals(VERSION_NA)) {
					// let's match it against matchers 1.6 1.7 1.8 and all 'patched' versions of such: we need to
					// determine also a specification version ...
					for (Pattern pattern : this.versionPatterns.keySet()) {
							Matcher matcher = pattern.matcher(implVersion);
							if(matcher.matches()) {
								return this.versionPatterns.get(pattern);
							}
					}
				}
			}
			return new UndefinedVersion(this);
		}
		
		
		@Override
		public String toString() {
			return this.getName();
		}
		
		private boolean matchVMVendorName(String vmNameString) {
			for(Pattern pattern: this.vmNamePatterns) {
				log.trace(LogKey.TRACE_VENDORNAME_MATCH_PATTERN, "Matching pattern '{0}' with value '{1}'", pattern, vmNameString);
				// A full match is required, so "OpenJDK.*" accepts "OpenJDK 64-Bit Server VM" but
				// not a name with text before "OpenJDK".
				Matcher m = pattern.matcher(vmNameString);
				if(m.matches()) {
					return true;
				}
			}
			return false;
		}
		
		private boolean matchVendorName(String javaVendorRegexp) {
			// The property value itself is compiled as the pattern and matched against this
			// vendor's fixed names. For example, "Oracle Corporation" matches the ORACLE entry.
			Pattern pattern = Pattern.compile(javaVendorRegexp);
			for(String name: this.vendorNames) {
				Matcher matcher = pattern.matcher(name);
				if(matcher.matches()) {
					return true;
				}
			}
			return false;
		}
		
		private Set<Pattern> vmNamePatterns;
		
		private Set<String> vendorNames;
		
		private Map<Pattern, Version> versionPatterns;
	}
	
	/**
	 * This class provides common functionality between vendor versions such as equality/hashcode.
	 */
	public static abstract class DefaultVersion implements Version {
		@Override
		public String getImplementationVersion() {
			return JavaVM.getImplementationVersion();
		}
		
		@Override
		public int hashCode() {
			// The hash uses a subset of the fields compared in equals, so equal versions always
			// hash alike.
			return this.getSpecificationVersion().hashCode() ^ this.getVendor().hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if(this == o) {
				return true;
			}
			if(o == null)  {
				return false;
			}
			// With the exact class check, constants built from different anonymous classes are
			// never equal, while two UndefinedVersion instances compare field by field.
			if(o.getClass() != this.getClass()) {
				return false;
			}
			Version other = (Version) o;
			return
					  other.getVendor().equals(this.getVendor()) &&
					  other.getImplementationVersion().equals(this.getImplementationVersion()) &&
					  other.getSpecificationVersion().equals(this.getSpecificationVersion()) &&
					  other.getIdentifier().equals(this.getIdentifier());
		}
		
		@Override
		public String toString() {
			return this.getIdentifier();
		}
	}
	
	private static class UndefinedVersion extends DefaultVersion {
		private Vendor vendor;
		
		private UndefinedVersion(Vendor vendor) {
			this.vendor = vendor;
		}
		
		@Override
		public Vendor getVendor() {
			return this.vendor;
		}
		
		@Override
		public SpecificationVersion getSpecificationVersion() {
			return SpecificationVersion.getCurrent();
		}
		
		@Override
		public String getIdentifier() {
			// For example, "OPENJDK 1.5 (1.5.0_22)", or, for a generic vendor, its java.vendor
			// value in place of the constant name.
			return this.getVendor() + " " + this.getSpecificationVersion() + " (" + getImplementationVersion() + ")";
		}
	}
	
	public static final Version OPENJDK6 = new Java6() {
		@Override
		public Vendor getVendor() {
			return VendorName.OPENJDK;
		}
		
		@Override
		public String getIdentifier() {
			return "OPENJDK6";
		}
	};
	
	public static final Version OPENJDK7 = new Java7() {
		@Override
		public Vendor getVendor() {
			return VendorName.OPENJDK;
		}
		
		@Override
		public String getIdentifier() {
			return "OPENJDK7";
		}
	};
	
	public static final Version OPENJDK8 = new Java8() {
		@Override
		public Vendor getVendor() {
			return VendorName.OPENJDK;
		}
		
		@Override
		public String getIdentifier() {
			return "OPENJDK8";
		}
	};
	
	
	public static final Version ORACLEJAVA6 = new Java6() {
		@Override
		public Vendor getVendor() {
			return VendorName.ORACLE;
		}
		
		@Override
		public String getIdentifier() {
			return "ORACLEJAVA6";
		}
	};
	
	public static final Version ORACLEJAVA7 = new Java7() {
		@Override
		public Vendor getVendor() {
			return VendorName.ORACLE;
		}
		
		@Override
		public String getIdentifier() {
			return "ORACLEJAVA7";
		}
	};
	
	public static final Version ORACLEJAVA8 = new Java8() {
		@Override
		public Vendor getVendor() {
			return VendorName.ORACLE;
		}
		
		@Override
		public String getIdentifier() {
			return "ORACLEJAVA8";
		}
	};
	 
	/**
	 * The vendor is resolved first from java.vm.name or java.vendor, and that vendor then picks
	 * the version from the specification or implementation version.
	 */
	public static Version resolve() {
		Vendor vendor = VendorName.resolve();
		log.trace(LogKey.TRACE_RESOLVE_VRSN_VENDOR, "Resolved vendor: {0}", vendor);
		return vendor.resolveVersion();
	}
	
	public static void main(String... args)  {
		System.out.println("Version: " + resolve().toString());
		System.out.println();
		System.out.println(getImplementationVersion());
		System.out.println(getSpecificationVersion());
		System.out.println(getVendorString());
	}
	
	/**
	 * "N/A" is returned only on SecurityException; an unset property yields the null that
	 * getProperty returns.
	 */
	private static String getImplementationVersion() {
		try {
			return System.getProperty(JAVA_VERSION_SYSTEM_PROPERTY_NAME);
		} catch (SecurityException e) {
			log.warn(LogKey.WARN_NO_ACCESS_JAVA_VERSION, 1, Log.TRACE, "Unable to retrieve Java version propery '{0}' due to security constraints: {1}", new Object[]{JAVA_VERSION_SYSTEM_PROPERTY_NAME, e.getMessage()});
			return VERSION_NA;
		}
	}
	
	private static String getSpecificationVersion() {
		try {
			return System.getProperty(JAVA_SPEC_VERSION_SYSTEM_PROPERTY_NAME);
		} catch (SecurityException e) {
			log.warn(LogKey.WARN_NO_ACCESS_JAVA_SPEC_VERSION, 1, Log.TRACE, "Unable to retrieve Java version propery '{0}' due to security constraints: {1}", new Object[]{JAVA_SPEC_VERSION_SYSTEM_PROPERTY_NAME, e.getMessage()});
			return VERSION_NA;
		}
	}
	
	private static String getVendorString() {
		try {
			return System.getProperty(JAVA_VENDOR_SYSTEM_PROPERTY_NAME);
		} catch(SecurityException e) {
			log.warn(LogKey.WARN_NO_ACCESS_JAVA_VENDOR, 1, Log.TRACE, "Unable to retrieve Java version propery '{0}' due to security constraints: {1}", new Object[]{JAVA_VENDOR_SYSTEM_PROPERTY_NAME, e.getMessage()});
			return VENDOR_NA;
		}
	}
	
	public enum LogKey implements Log.Key {
		ERROR_UNKNOWN_SPEC,
		WARN_NO_ACCESS_JAVA_VERSION,
		WARN_NO_ACCESS_JAVA_SPEC_VERSION,
		WARN_NO_ACCESS_JAVA_VENDOR,
		WARN_VMNAME_FALLBACK,
		WARN_NO_ACCESS_SYS_PROPERTIES,
		
		TRACE_RESOLVE_VRSN_VENDOR,
		TRACE_JAVA_VM_NAME_PROPERTY,
		TRACE_VENDORNAME_RESOLVE_VENDOR,
		TRACE_VENDORNAME_RESOLVE_VRSN_VM_SPEC,
		TRACE_VENDORNAME_RESOLVE_VRSN_MATCH,
		TRACE_VENDORNAME_MATCH_PATTERN;
	}
	
	public enum Category implements Log.Category {
		JVM;
		
		public String getCanonicalCategoryName() {
			// Locale.ENGLISH keeps the case mapping independent of the default locale, so JVM
			// becomes "EvdeNix.Foundation.Jvm".
			return "EvdeNix.Foundation." + name().substring(0,1).toUpperCase(Locale.ENGLISH) + name().substring(1, name().length()).toLowerCase(Locale.ENGLISH);
		}
	}
	
	private static final Log log = Log.getInstance(JavaVM.Category.JVM);
	
	/**
	 * Static members only; never instantiated.
	 */
	private JavaVM() { }
}
