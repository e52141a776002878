/*
 * Collects service and database declarations from XML parse events into lists that callers read
 * after loadAndParse. startElement opens a service, a named parameters block, a database-provider
 * or a database entry, and endElement closes service and parameters blocks. _currentTag and a few
 * scratch fields carry state between these calls, so events must arrive in document order and
 * parameters blocks and parameter elements are expected inside a service element. Each parameter
 * element is stored as its whole attribute map, keyed by its name attribute, and
 * TServiceParameters later reads its "value" entry.
 */
package com.dalvato.service;

import com.dalvato.sync.client.engine.xml.IXmlEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServiceParserConfig implements IXmlEvent {

    public static final int START_DOCUMENT = 2;

    public static final int END_DOCUMENT = 1;

    public static final int START_TAG = 3;

    public static final int END_TAG = 4;

    public static final int TEXT = 5;

    /**
     * These tag codes record whether parameter elements currently belong to a service or to a
     * named parameters block.
     */
    protected static final int TAG_UNKNOWN = 0;

    protected static final int TAG_SERVICE = 1;

    protected static final int TAG_PARAMETERS = 2;

    /**
     * Every parsed TServiceComponentClass, enabled or not, in document order.
     */
    protected ArrayList _services;

    /**
     * Database entries derived from enabled service elements that declare
     * database-provider="true".
     */
    protected ArrayList _databasesList;

    /**
     * Entries from standalone database-provider elements, kept apart from those declared on
     * service elements.
     */
    protected ArrayList _databases;

    /**
     * Holds the name attribute of the last database element; a later one overwrites it.
     */
    protected String _databaseName;

    protected TServiceComponentClass _currentServiceComponent;

    protected int _currentTag;

    /**
     * Parameter attribute maps of the parameters block being parsed, keyed by parameter name; null
     * outside such a block.
     */
    Map parameters = null;

    /**
     * Name of the current parameters block; a block without a name is dropped at its end.
     */
    String parametersName = null;

    String paramName = null;

    String name = null;

    /**
     * Scratch slot for the attribute string being interpreted, shared across calls.
     */
    Map values = null;

    String value = null;

    /**
     * @param xmlFileName Path of the xml file containing the config of the service to load
     */
    public abstract void loadAndParse(Object xmlFileName);

    public ServiceParserConfig() {
        _services = new ArrayList();
        _databasesList = new ArrayList();
        _databases = new ArrayList();
    }

    public List getServiceComponents() {
        return _services;
    }

    public List getDatabaseComponents() {
        return _databasesList;
    }

    public List getDatabases() {
        return _databases;
    }

    public String getDatabaseName() {
        return _databaseName;
    }

    /**
     * Element names are compared ignoring case, so "Service" and "SERVICE" are both handled.
     */
    public void startElement(String a_Name, Map a_Attributes) {
        if (a_Name.equalsIgnoreCase("service")) { //$NON-NLS-1$
            _currentTag = TAG_SERVICE;
            // Each service element replaces the current component; its parameters attach to it
            // until endElement adds it to _services.
            _currentServiceComponent = new TServiceComponentClass();

            // Default value for enable is true.
            _currentServiceComponent._enable = true;

            // Default value for autoStart is true.
            _currentServiceComponent._autoStart = true;

            if (a_Attributes.containsKey("name")) {//$NON-NLS-1$
                _currentServiceComponent._name = (String)a_Attributes.get("name");//$NON-NLS-1$
            }
            if (a_Attributes.containsKey("class")) {//$NON-NLS-1$
                _currentServiceComponent._class = (String)a_Attributes.get("class");//$NON-NLS-1$
            }

            if (a_Attributes.containsKey("alias")) {//$NON-NLS-1$
                _currentServiceComponent._alias = (String)a_Attributes.get("alias");//$NON-NLS-1$
            }

            // Only the text "false", in any case, disables the service, so "no" or "0" leave it
            // enabled.
            if (a_Attributes.containsKey("enable")) {//$NON-NLS-1$
                value = (String)a_Attributes.get("enable");//$NON-NLS-1$
                /*
                 * Valide value is only "false" value.
                 */
                if (null == value || !Boolean.FALSE.toString().equalsIgnoreCase(value)) {
                    _currentServiceComponent._enable = true;
                } else {
                    _currentServiceComponent._enable = false;
                }
            }

            if (a_Attributes.containsKey("auto-start")) {//$NON-NLS-1$
                value = (String)a_Attributes.get("auto-start");//$NON-NLS-1$

                /*
                 * Valide value is only "false" value.
                 */
                if (null == value || !Boolean.FALSE.toString().equalsIgnoreCase(value)) {
                    _currentServiceComponent._autoStart = true;
                } else {
                    _currentServiceComponent._autoStart = false;
                }
            }

            // The opposite rule applies here: only "true" in any case sets the flag, and an absent
            // attribute leaves it false.
            if (a_Attributes.containsKey("database-provider")) {//$NON-NLS-1$
                value = (String)a_Attributes.get("database-provider");//$NON-NLS-1$

                /*
                 * Valide value is only "true" value.
                 */
                if (null != value && Boolean.TRUE.toString().equalsIgnoreCase(value)) {
                    _currentServiceComponent._database = true;
                } else {
                    _currentServiceComponent._database = false;
                }
            }

            // A non-numeric database-version throws NumberFormatException, which is not caught and
            // leaves the service half built; without the attribute the version stays 0.
            if (a_Attributes.containsKey("database-version")) {//$NON-NLS-1$
                _currentServiceComponent._databaseVersion = Integer.parseInt((String)a_Attributes
                        .get("database-version")); //$NON-NLS-1$
            }

            // Only enabled database services with a non-empty class are listed; for example, class
            // "a.B" with database-provider="true" and database-version="2" yields an entry with
            // class "a.B", the alias and version 2.
            if (_currentServiceComponent._enable && _currentServiceComponent._database
                    && _currentServiceComponent._class != null
                    && _currentServiceComponent._class.length() > 0) {
                TDatabaseComponentClass databaseClass = new TDatabaseComponentClass(
                        _currentServiceComponent._class, _currentServiceComponent._alias,
                        _currentServiceComponent._databaseVersion);

                _databasesList.add(databaseClass);
            }
        } else if (a_Name.equalsIgnoreCase("parameters")) { //$NON-NLS-1$
            // Each parameters element starts a new empty map and forgets any earlier block name.
            _currentTag = TAG_PARAMETERS;
            parametersName = null;
            parameters = new HashMap();

            if (a_Attributes.containsKey("name")) { //$NON-NLS-1$
                paramName = "name"; //$NON-NLS-1$
                parametersName = (String)a_Attributes.get("name"); //$NON-NLS-1$
            }
        } else if (a_Name.equalsIgnoreCase("database-provider")) { //$NON-NLS-1$

            /* DatabaseProvider. */
            String databaseName = null;
            // A database-provider element without a non-empty class attribute is ignored; without
            // a version attribute its version is 0.
            String databaseAlias = null;
            int databaseVersion = 0;

            if (a_Attributes.containsKey("class")) { //$NON-NLS-1$
                paramName = "class"; //$NON-NLS-1$
                databaseName = (String)a_Attributes.get("class"); //$NON-NLS-1$
            }

            if (a_Attributes.containsKey("alias")) { //$NON-NLS-1$
                paramName = "alias"; //$NON-NLS-1$
                databaseAlias = (String)a_Attributes.get("alias"); //$NON-NLS-1$
            }

            if (a_Attributes.containsKey("version")) { //$NON-NLS-1$
                paramName = "version"; //$NON-NLS-1$
                // A non-numeric version throws NumberFormatException here, uncaught.
                databaseVersion = Integer
                        .parseInt((String)a_Attributes
                        .get("version")); //$NON-NLS-1$
            }

            if (databaseName != null && databaseName.length() > 0) {
                /* Add the databaseProvider. */
                _databases.add(new TDatabaseComponentClass(databaseName, databaseAlias,
                        databaseVersion));
            }

        } else if (a_Name.equalsIgnoreCase("database")) { //$NON-NLS-1$

            if (a_Attributes.containsKey("name")) { //$NON-NLS-1$
                paramName = "name"; //$NON-NLS-1$
                _databaseName = (String)a_Attributes.get("name"); //$NON-NLS-1$
            }
        }

        // Parameter elements without attributes, or without a name attribute, are skipped; a
        // repeated name in the same scope replaces the earlier entry.
        if (a_Attributes.size() > 0) {
            if (a_Name.equalsIgnoreCase("parameter")) { //$NON-NLS-1$
                if (_currentTag == TAG_SERVICE || _currentTag == TAG_PARAMETERS) {
                    name = (String)a_Attributes.get("name"); //$NON-NLS-1$

                    if (name != null) {
                        if (_currentTag == TAG_SERVICE) {
                            // The whole attribute map is the stored parameter, so
                            // TServiceParameters.get later reads its "value" key.
                            _currentServiceComponent._parameters._parameters.put(name, a_Attributes);
                        } else {
                            parameters.put(name, a_Attributes);
                        }
                    }
                }
            }
        }
    }

    /**
     * A service is added to _services whatever its enable flag; ServiceFactory skips disabled
     * ones.
     */
    public void endElement(String elementName) {
        if (elementName.equalsIgnoreCase("service")) {//$NON-NLS-1$
            _services.add(_currentServiceComponent);
            _currentTag = TAG_UNKNOWN;
            _currentServiceComponent = null;
        } else if (elementName.equalsIgnoreCase("parameters")) {//$NON-NLS-1$
            // Ending a parameters block returns to the service scope, so following parameter
            // elements attach to the service again.
            _currentTag = TAG_SERVICE;

            // Unnamed or empty blocks are discarded; a block whose name repeats one already stored
            // replaces it.
            if (parametersName != null && parametersName.length() > 0 && parameters != null
                    && parameters.size() > 0) {
                _currentServiceComponent._parameters._parametersList.put(parametersName,
                        parameters);
            }

            parametersName = null;
            parameters = null;
        }
    }

    /**
     * Only attributes carry configuration, so text between tags is ignored.
     */
    public void dataElement(String data) {
        // Text content is ignored.
    }

    /**
     * Class representing a Component declared within the xml resource file of Services
     */
    public static class TServiceComponentClass {

        /** Name declared within the xml file of the component */
        public String _name;

        /** Classname of the service */
        public String _class;

        /** Alias or the Service */
        public String _alias;

        /** Status of the component */
        public boolean _enable;

        /** Id the Service is auto start at initialize Engine */
        public boolean _autoStart;

        /** Parameters of the Service */
        public TServiceParameters _parameters = new TServiceParameters();

        /** Does the Service implement IDatabaseComponent */
        public boolean _database;
        
        /** Version of the database service Provider */
        public int _databaseVersion;
    }

    /**
     * Class name, alias and version of one database component, from either a database-provider
     * element or a service element.
     */
    public static class TDatabaseComponentClass {

        /** Classname of the DatabaseComponent */
        public String _class;

        /** Alias or the DatabaseComponent */
        public String _alias;

        /** Version of the DatabaseComponent */
        public int _version;

        public TDatabaseComponentClass(String a_Class, String a_Alias, int a_Version) {
            _class = a_Class;
            _alias = a_Alias;
            _version = a_Version;
        }
    }

    /**
     * Inner class encapsulating Parameters defined within the xml file in a particular Services tag
     */
    public static class TServiceParameters {

        /** Parameters defined directly within the Service config */
        public Map _parameters;

        /** Parameters defined within particular tag */
        public Map _parametersList;

        /**
         * Default Constructor
         */
        public TServiceParameters() {
            // Both maps start empty, so lookups return null instead of throwing when nothing was
            // declared.
            _parameters = new HashMap();
            _parametersList = new HashMap();
        }

        /**
         * Returns the "value" attribute of the named service-level parameter, or null if the
         * parameter or its value attribute is absent.
         */
        public String get(String a_ParamName) {
            String ret = null;

            Map value_ = (Map)_parameters.get(a_ParamName);
            if (null != value_) {
                ret = (String)value_.get("value");
            }
            return ret;
        }

        public Map getParameters(String a_ParamName) {
            return (Map)_parameters.get(a_ParamName);
        }

        /**
         * Returns the named block's parameters, keyed by parameter name, each as its attribute
         * map.
         */
        public Map getParametersList(String a_ListName) {
            return (Map)_parametersList.get(a_ListName);
        }

        /**
         * Two-step lookup: block by list name, then parameter by name, giving null if either is
         * missing.
         */
        public Map getParameters(String a_ListName, String a_ParamName) {
            Map ret = null;

            Map value = (Map)_parametersList.get(a_ListName);
            if (null != value) {
                ret = (Map)value.get(a_ParamName);
            }
            return ret;
        }

        public int getInt(String a_ParamName, int a_DefVal) {
            String pvalue = get(a_ParamName);
            int ret = a_DefVal;

            try {
                // Integer.valueOf throws NumberFormatException for null or non-numeric text, so
                // "42" gives 42 while a missing parameter or "4 2" gives a_DefVal.
                ret = Integer.valueOf(pvalue).intValue();
            } catch (NumberFormatException e) {
                // Ignore exception.
            }

            return ret;
        }

        public long getLong(String a_ParamName, long a_DefVal) {
            String pvalue = get(a_ParamName);
            long ret = a_DefVal;

            try {
                // Same rule as getInt, for long values.
                ret = Long.valueOf(pvalue).longValue();
            } catch (NumberFormatException e) {
                // Ignore exception.
            }

            return ret;
        }

        public boolean getBoolean(String a_ParamName, boolean a_DefVal) {
            String pvalue = get(a_ParamName);
            boolean ret = a_DefVal;

            if (null != pvalue) {
                // Boolean.valueOf is true only for "true", ignoring case, so a present value such
                // as "yes" gives false instead of a_DefVal; a_DefVal is used only when the
                // parameter is missing.
                ret = Boolean.valueOf(pvalue).booleanValue();
            }

            return ret;
        }
    }
}
