/*
 * Builds a metadata tree for a Salesforce connection by reading entity and field descriptions from
 * ISalesForceConnection and turning them into MdNode children. setConnection and setNode must run
 * first: they supply the metadata source and the node that holds new sObject nodes. doReverse is
 * the main entry point. It turns each selected sObject node into child nodes for its fields, its
 * external ids and a fixed exchange-output structure. It also records a reference resolver for
 * each field reference. The AttributeRefResolver returned by getAttributeRefResolver later uses
 * those records to run XPath queries, so it only finds entries after doReverse has run.
 */
package com.zenriza.addons.salesforce.reverse;

import com.zenriza.addons.salesforce.Activator;
import com.zenriza.addons.salesforce.Messages;
import com.zenriza.addons.salesforce.core.ISalesForceConnection;
import com.zenriza.addons.salesforce.core.SFEntity;
import com.zenriza.addons.salesforce.core.SFField;
import com.zenriza.addons.salesforce.core.SFMetaData;
import com.stambia.md.Attribute;
import com.stambia.md.Configuration;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;
import com.stambia.tech.Property;
import com.stambia.tech.PropertyType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SalesForceReverse extends MdReverse {
	/**
	 * Definition-type identifiers. doReverse checks a selected node's type against these, and they
	 * are also used to create each kind of node.
	 */
	public static final String SF_FIELD = "com.stambia.appl.salesforce.field";
	public static final String SF_SOBJECTS = "com.stambia.appl.salesforce.sobject";
	public static final String SF_SERVER = "com.stambia.appl.salesforce.server";
	public static final String SF_EXCHANGE_NODE = "com.stambia.appl.salesforce.exchangeNode";
	public static final String SF_EXTERNALID = "com.stambia.appl.salesforce.externalId";

	/**
	 * Warnings go to this logger and, in most handlers, also to the plugin log through Activator.
	 */
	private final Logger logger = LogManager.getLogger(SalesForceReverse.class);
	/**
	 * Nearest product ancestor of the server found in setNode; nothing shown here reads it.
	 */
	private Configuration product;
	private ISalesForceConnection connection;
	/**
	 * The node passed to setNode; every sObject node created by createSObjectNode is attached to
	 * it as its substitute container.
	 */
	private MdNode currentNode;
	/**
	 * Created fresh on each doReverse call. Keys are field "ref" attributes; values are the
	 * pending lookups for each Salesforce object that field references.
	 */
	private Map<Attribute, List<ReferenceResolver>> referenceResolver;

	/**
	 * One pending reference lookup. The properties map fills {reverse:NAME()} placeholders in the
	 * attribute's reverse-update XPath query when the lookup is resolved.
	 */
	private class ReferenceResolver {
		Property property;
		Map<String, String> properties;
		MdNode node;

		public ReferenceResolver(Map<String, String> properties, Property property, MdNode node) {
			this.property = property;
			this.properties = properties;
			this.node = node;
		}
	}

	@Override
	public void setConnection(Object connection) throws ReverseException {
		try {
			// A connection of any other type fails this cast and is reported as a ReverseException
			// after a warning is logged.
			this.connection = (ISalesForceConnection) connection;
		} catch (ClassCastException exception) {
			Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.zenriza.addons.salesforce",
					Messages.SalesForceReverse_5, exception));
			throw new ReverseException(exception.getCause());
		}
	}

	@Override
	public void setNode(MdNode node) {
		// The current node is stored before the XPath lookups, so it stays set even if they fail.
		currentNode = node;
		try {
			// Uses the nearest server at or above the node, then the first product above that
			// server.
			Configuration server = node.evaluateMdNode("ancestor-or-self::server[1]");
			product = server.evaluateMdNode("ancestor::product[1]");
		} catch (XPathExpressionException e) {
			// An XPath failure is logged and not rethrown, which leaves product with its previous
			// value.
			Activator.getDefault().getLog().log(new Status(
					IStatus.WARNING, "com.zenriza.addons.salesforce",
					Messages.SalesForceReverse_0, e));
            logger.warn("unexpected", e);
		}
	}

	@Override
	public void setConf(String conf) {

	}

	@Override
	public List<String> getChildren(String type, String parentName, String nameFilter, String... typesFilter)
			throws ReverseException {
		return null;
	}

	@Override
	public List<MdNode> getMdNodeChildren(String type, String parentName, String nameFilter, String... typesFilter)
			throws ReverseException {

		// Only a request for the sObject type yields nodes; any other type returns an empty list,
		// not null.
		List<MdNode> nodes = new ArrayList<MdNode>();
		if (SF_SOBJECTS.equals(type))
			createSObjectNode(nodes);
		return nodes;
	}

	@Override
	public List<MdNode> doReverse(Object[] selectedChildren) throws ReverseException {
		// Resolvers from an earlier reverse are discarded here, so the ref resolver only sees
		// references from the latest call.
		referenceResolver = new HashMap<Attribute, List<ReferenceResolver>>();
		List<MdNode> reversedNodes = new ArrayList<MdNode>();
		List<MdNode> sObjectNodes = new ArrayList<MdNode>();
		// A selected server node makes sObject nodes for every entity, and these go into the
		// returned list. A selected sObject node is enriched below. Other entries are ignored.
		for (Object o : selectedChildren) {
			if (o instanceof MdNode) {
				MdNode node = (MdNode) o;
				if (SF_SERVER.equals(node.getDefType())) {
					createSObjectNode(reversedNodes);
				} else if (SF_SOBJECTS.equals(node.getDefType())) {
					sObjectNodes.add(node);
				}
			}
		}
		try {
			// These steps run only on the selected sObject nodes, not on nodes created from a
			// server in the same call. Fields come first, then external ids, then exchange nodes,
			// so children are appended in that order.
			addFields(connection.getMetaData(), sObjectNodes);
			addExternalId(connection.getMetaData(), sObjectNodes);
			addExchangeNodes(sObjectNodes);
		}
		catch (Exception ex) {
			logger.warn("unexpected", ex);
			throw new ReverseException(ex);
		}
		// The result holds the selected objects as given, followed by the newly created sObject
		// nodes.
		List result = new ArrayList<Object>(Arrays.asList(selectedChildren));
		result.addAll(reversedNodes);
		return result;
	}

	/**
	 * Each sObject gets the same fixed tree: SForceExchangeOutput holds Id, Status, IsSuccess,
	 * IsCreated and Error, and Error holds StatusCode, Message and Field, which in turn holds
	 * FieldName.
	 */
	private void addExchangeNodes(List<MdNode> sObjectNodes) {
		for(MdNode sObject : sObjectNodes) {
			MdNode exOutputNode = addExchangeNode(sObject, "SForceExchangeOutput", null, null);
			addExchangeNode(exOutputNode, "Id", "string", "50");
			addExchangeNode(exOutputNode, "Status", "string", "50");
			addExchangeNode(exOutputNode, "IsSuccess", "boolean", "1");
			addExchangeNode(exOutputNode, "IsCreated", "boolean", "1");
			MdNode errorNode = addExchangeNode(exOutputNode, "Error", null, null);
			addExchangeNode(errorNode, "StatusCode", "string", "50");
			addExchangeNode(errorNode, "Message", "string", null);
			MdNode fieldNode = addExchangeNode(errorNode, "Field", null, null);
			addExchangeNode(fieldNode, "FieldName", "string", "80");
		}
	}

	/**
	 * Creates a child exchange node and appends it to parent. A null type sets no type or length;
	 * a null size sets only the type, as for Message.
	 */
	private MdNode addExchangeNode(MdNode parent, String name, String type, String size) {
		MdNode node = MdFactoryHelper.createMdNode(SF_EXCHANGE_NODE);
		node.setSubstituteContainer(parent);
		node.setName(name);
		if(type!=null) {
			node.setAttribute("type", type, false);
			if(size!=null) {
				node.setAttribute("length", size, false);
			}
		}
		// The position is one more than the parent's current child count. Children added one after
		// another get 1, 2, 3… when the parent starts empty; if the parent already has field
		// nodes, numbering continues after them.
		node.setPosition(new BigInteger(String.valueOf(parent.getNode().size()+1)));
		parent.getNode().add(node);
		return node;
	}

	/**
	 * Fetches all entities from the connection's metadata and appends one sObject node per entity,
	 * copying labels, key prefix and the four capability flags as strings.
	 */
	private void createSObjectNode(List<MdNode> reversedNodes) throws ReverseException{
		try {
			SFMetaData sfmd = connection.getMetaData();

			for (SFEntity e : sfmd.getEntities()) {
				MdNode tableNode = MdFactoryHelper.createMdNode(SF_SOBJECTS);
				tableNode.setSubstituteContainer(currentNode);
				tableNode.setName(e.getName());
				tableNode.setAttribute("label", e.getLabel(), false);
				tableNode.setAttribute("pluralLabel", e.getPluralLabel(), false);
				tableNode.setAttribute("keyPrefix", e.getKeyprefix(), false);
				// Boolean flags are stored as the text "true" or "false".
				tableNode.setAttribute("createable", "" + e.isCreateable(), false);
				tableNode.setAttribute("custom", "" + e.isCustom(), false);
				tableNode.setAttribute("deletable", "" + e.isDeletable(), false);
				tableNode.setAttribute("updatable", "" + e.isUpdatable(), false);
				
				reversedNodes.add(tableNode);
			}
		} catch (Exception ex) {
			// The message text is prefixed to the cause's message, and the cause is kept for the
			// stack trace.
			throw new ReverseException(Messages.SalesForceReverse_1 + ex.getMessage(), ex);
        }
	}

	/**
	 * A resolver is stored only when the attribute exists and its property has a non-empty
	 * reverse-update XPath query; otherwise it is dropped and false is returned.
	 */
	private boolean addReferenceResolver(Attribute attr, ReferenceResolver rr) {
		if (attr != null && attr.getTechProperty().getReverseUpdateXpathQuery() != null
				&& !attr.getTechProperty().getReverseUpdateXpathQuery().isEmpty()) {
			List<ReferenceResolver> list = referenceResolver.get(attr);
			// The list is created on first use, so several references from one field build up
			// under the same attribute key.
			if (list == null) {
				list = new ArrayList<SalesForceReverse.ReferenceResolver>();
				referenceResolver.put(attr, list);
			}
			list.add(rr);
			return true;
		}
		return false;
	}
	
	/**
	 * Requests field descriptions in batches, not one sObject at a time. For each returned object
	 * it appends field nodes numbered from 1 and records the field's reference targets.
	 */
	private void addFields(SFMetaData sfmd, List<MdNode> tableNodes) throws ReverseException{
		try {
			List<String> sObjectNames = new ArrayList<String>(100);
			for (int i = 0; i < tableNodes.size(); i++) {
                boolean gatherFields = false;
                sObjectNames.add(tableNodes.get(i).getName());
                // A batch is fetched when 100 names have built up or the last node is reached. For
                // 250 nodes, fetches happen at i = 99, 199 and 249, and the last one covers the
                // remaining 50 names.
                if ((i == tableNodes.size() - 1) || (sObjectNames.size() % 100) == 0) {
                    gatherFields = true;
                }
                if (i == tableNodes.size() - 1) {
                    sObjectNames.add(tableNodes.get(i).getName());
                }
                if (gatherFields) {
                    Map<String, List<SFField>> fields = sfmd.getFields(sObjectNames);
                    // Every node is checked against each batch result; a node whose name is not a
                    // key of the returned map gets nothing from that batch.
                    for (MdNode tableNode : tableNodes) {
                        if (fields.get(tableNode.getName()) == null)
                            continue;
                        List<MdNode> list = new ArrayList<MdNode>();
                        int position = 1;
                        for (SFField f : fields.get(tableNode.getName())) {
                            // Fields of type "location" get no node and use up no position number,
                            // so the numbers stay gapless.
                            if (!f.getType().equals("location")) {
                                MdNode fieldNode = MdFactoryHelper.createMdNode(SF_FIELD);
                                fieldNode.setSubstituteContainer(tableNode);
                                fieldNode.setName(f.getName());
                                fieldNode.setPosition(new BigInteger(String.valueOf(position++)));
                                fieldNode.setAttribute("label", f.getLabel(), false);
                                // Only the first underscore is removed from the type name, for
                                // example "a_b_c" becomes "ab_c".
                                fieldNode.setAttribute("type", f.getType().replaceFirst("_", ""), false);
                                fieldNode.setAttribute("updateable", "" + f.isUpdateable(), false);
                                fieldNode.setAttribute("sortable", "" + f.isSortable(), false);
                                fieldNode.setAttribute("nillable", "" + f.isNillable(), false);
                                fieldNode.setAttribute("creatable", "" + f.isCreateable(), false);
                                fieldNode.setAttribute("groupable", "" + f.isGroupable(), false);
                                fieldNode.setAttribute("filterable", "" + f.isFilterable(), false);
                                fieldNode.setAttribute("custom", "" + f.isCustom(), false);
                                fieldNode.setAttribute("caseSensitive", "" + f.isCaseSensitive(), false);
                                fieldNode.setAttribute("externalId", "" + f.isExternalId(), false);
                                fieldNode.setAttribute("nameField", "" + f.isNameField(), false);
                                fieldNode.setAttribute("autoNumber", "" + f.isAutoNumber(), false);
                                fieldNode.setAttribute("unique", "" + f.isUnique(), false);
                                fieldNode.setAttribute("calculated", "" + f.isCalculated(), false);
                                fieldNode.setAttribute("byteLength", "" + f.getByteLength(), false);
                                fieldNode.setAttribute("defaultOnCreate", "" + f.isDefaultOnCreate(), false);
                                fieldNode.setAttribute("defaultValueFormula", f.getDefaultValueFormula(), false);
                                fieldNode.setAttribute("deleteOnCascade", "" + f.isDeleteOnCascade(), false);
                                fieldNode.setAttribute("dependPickList", "" + f.isDependPickList(), false);
                                fieldNode.setAttribute("digits", "" + f.getDigits(), false);
                                fieldNode.setAttribute("displayLocationInDecimal", "" + f.isDisplayLocationInDecimal(), false);
                                fieldNode.setAttribute("formula", f.getFormula(), false);
                                fieldNode.setAttribute("htmlFormated", "" + f.isHtmlFormatted(), false);
                                fieldNode.setAttribute("idLookup", "" + f.isIdLookup(), false);
                                fieldNode.setAttribute("inlineHelpText", f.getInlineHelpText(), false);
                                fieldNode.setAttribute("length", "" + f.getLength(), false);
                                fieldNode.setAttribute("precision", "" + f.getPrecision(), false);
                                fieldNode.setAttribute("relationshipName", f.getRelationshipName(), false);
                                fieldNode.setAttribute("relationshipOrder", "" + f.getRelationshipOrder(), false);
                                fieldNode.setAttribute("restrictedDelete", "" + f.isRestrictedDelete(), false);
                                fieldNode.setAttribute("restrictedPicklist", "" + f.isRestrictedPicklist(), false);
                                fieldNode.setAttribute("scale", "" + f.getScale(), false);
                                fieldNode.setAttribute("soapType", "" + f.getSoapType(), false);
                                fieldNode.setAttribute("writeRequiresMasterRead", "" + f.isWriteRequiresMasterRead(), false);

                                list.add(fieldNode);
                                // Each referenced object name gets its own resolver. All of them
                                // share the field's single "ref" attribute, which is created on
                                // the first reference if the node lacks one.
                                for (String ref : f.getReferences()) {
                                    Property prop = fieldNode.getPropertyByShortCode("ref");
                                    Attribute refAttr = fieldNode.getAttributeByShortCode("ref");
                                    if (refAttr == null) {
                                        refAttr = MdFactory.eINSTANCE.createAttribute();
                                        refAttr.setDefType(prop.getFullCode());
                                        fieldNode.getAttribute().add(refAttr);
                                    }
                                    Map<String, String> properties = new HashMap<String, String>();
                                    // The referenced object name fills the
                                    // {reverse:SOBJECT_NAME()} placeholder when the query is
                                    // resolved.
                                    properties.put("SOBJECT_NAME", ref);
                                    addReferenceResolver(refAttr, new ReferenceResolver(properties, prop, null));
                                }
                            }
                        }
                        // Field nodes are added only after the whole field list is built.
                        tableNode.getNode().addAll(list);
                    }
                    // The name list is emptied after each fetch, so the next batch starts counting
                    // from zero.
                    sObjectNames.clear();
                }
            }
		} catch (Exception ex) {
			throw new ReverseException(Messages.SalesForceReverse_113 + ex.getMessage(), ex);
        }
	}

	/**
	 * Uses the same batching as addFields, but creates a child node only for fields flagged as
	 * external ids, carrying just the field name.
	 */
	private void addExternalId(SFMetaData sfmd, List<MdNode> tableNodes) throws ReverseException {
		try {
			List<String> sObjectNames = new ArrayList<String>(100);
			for (int i = 0; i < tableNodes.size(); i++) {
                boolean gatherFields = false;
                sObjectNames.add(tableNodes.get(i).getName());
                if ((i == tableNodes.size() - 1) || (sObjectNames.size() % 100) == 0) {
                    gatherFields = true;
                }
                if (i == tableNodes.size() - 1) {
                    sObjectNames.add(tableNodes.get(i).getName());
                }
                if (gatherFields) {
                    Map<String, List<SFField>> fields = sfmd.getFields(sObjectNames);
                    for (MdNode tableNode : tableNodes) {
                        if (fields.get(tableNode.getName()) == null)
                            continue;
                        List<MdNode> list = new ArrayList<MdNode>();
                        for (SFField f : fields.get(tableNode.getName())) {
                            if (f.isExternalId()) {
                                MdNode fieldNode = MdFactoryHelper.createMdNode(SF_EXTERNALID);
                                fieldNode.setSubstituteContainer(tableNode);
                                fieldNode.setName(f.getName());
                                list.add(fieldNode);
                            }
                        }
                        tableNode.getNode().addAll(list);
                    }
                    sObjectNames.clear();
                }
            }
		} catch (Exception ex) {
			throw new ReverseException(Messages.SalesForceReverse_114 + ex.getMessage(), ex);
        }
	}

	/**
	 * A new resolver object is returned on each call, but all of them read the shared
	 * referenceResolver map.
	 */
	@Override
	public AttributeRefResolver getAttributeRefResolver() {
		return new AttributeRefResolver() {
			@Override
			public List<Object> resolve(MdNode context, Attribute attribute) {
				Property prop = attribute.getTechProperty();
				List<Object> result = new ArrayList<Object>();
				List<ReferenceResolver> rrs = referenceResolver.get(attribute);
				if (rrs == null) {
					return result;
				} else {
					for (ReferenceResolver rr : rrs) {
						if (rr != null) {
							String query = prop.getReverseUpdateXpathQuery();
							// Matches placeholders such as {reverse:SOBJECT_NAME()}; the name
							// inside may use only letters, digits and underscores.
							Pattern referencePattern = Pattern.compile("\\{reverse:([A-Za-z0-9_]*)\\(\\)\\}");
							Matcher referenceMatcher = referencePattern.matcher(query);
							if (rr.properties != null) {
								while (referenceMatcher.find()) {
									String propertyName = referenceMatcher.group(1);
									String replaceBy = rr.properties.get(propertyName);
									// A placeholder with no value in the resolver's map becomes an
									// empty string.
									replaceBy = replaceBy == null ? "" : replaceBy;
									// Every occurrence of that placeholder is replaced at once, so
									// later matches of the same name find nothing left to change.
									query = query.replaceAll("\\{reverse:" + propertyName + "\\(\\)\\}", replaceBy);
								}
							}
							try {
								// Reference properties are evaluated as node sets and other
								// properties as string lists; both are added to the same result.
								if (prop.getType().equals(PropertyType.REFERENCE)) {
									List<MdNode> list = context.evaluateMdSet(query);
									for (MdNode elt : list) {
										result.add(elt);
									}
								} else {
									List<String> list = context.evaluateMdStringList(query);
									for (String elt : list) {
										result.add(elt);
									}
								}
							} catch (XPathExpressionException e) {
								// A bad query is logged and skipped, so the other resolvers still
								// add their results.
								Activator.getDefault().getLog().log(new Status(IStatus.WARNING,
										"com.zenriza.addons.salesforce", Messages.SalesForceReverse_119, e));
		                        logger.warn("unexpected", e);
							}

						}
					}
				}
				return result;
			}

		};
	}

	@Override
	public List<Attribute> getMandatoryField() {
		return null;
	}

	@Override
	public void close() {
		try {
			// Logs out only when a connection was set; a logout failure is logged and not thrown.
			if(connection!=null)
				connection.logout();
		} catch (Exception e) {
			Activator.getDefault().getLog().log(new Status(
					IStatus.WARNING, "com.zenriza.addons.salesforce",
					Messages.SalesForceReverse_120, e));
            logger.warn("unexpected", e);
		}
	}

}
