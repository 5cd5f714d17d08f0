package com.ibm.athena.smartermaps.util;

import java.io.IOException;
import java.io.Writer;
import java.lang.Character.UnicodeBlock;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LocationTree {
	private static Map<String,String> characterMap = new HashMap<String,String>();
	
	static {
		characterMap.put("\u00c5\u201c", "0xoe");
		characterMap.put("\u00c3\ufffd","\u00c4\ufffd");
		characterMap.put("\u00c4\ufffd","0xD");
		characterMap.put("\u00c3\u00b0","0x0o");
		characterMap.put("\u00c3\u00b8","0x1o");
		characterMap.put("\u00c3\u02dc","0xO");
		characterMap.put("\u00c3\u00a6","0xae");
		characterMap.put("\u00c3\u00be","0xP");
		characterMap.put("\u00c9\u2122","0xe");
		characterMap.put("\u00c9\u2122","0xe");
		characterMap.put("\u00c5\u0178", "0xs");
		characterMap.put("\u00c5\u017e", "0xS");
		characterMap.put("\u00c3\u00a7", "0xc");
		characterMap.put("\u00c4\u00a6", "0xH");
		characterMap.put("\u00c4\u00a7", "0xh");
		characterMap.put("\u00c5\ufffd", "0xL");
		characterMap.put("\u00c4\u00b1", "0xi");
		
		characterMap.put("`", "0x01");
		characterMap.put("'", "0x02");
		characterMap.put("\\.", "0x03");
		characterMap.put("-", "0x04");
		characterMap.put("/", "0x05");
		characterMap.put("\u00e2\u20ac\u201c", "0x06");
		characterMap.put("\\?", "0x07");
		// Spaces become "_", so a normalized name never contains a space, and denormalize turns
		// every "_" back into a space.
		characterMap.put(" ", "_");
	}
	
	/**
	 * A name is accepted only if every char lies in one of these blocks.
	 */
	private static HashSet<UnicodeBlock> blockList;
	static {
		blockList = new HashSet<UnicodeBlock>();
		blockList.add(UnicodeBlock.GENERAL_PUNCTUATION);
		blockList.add(UnicodeBlock.BASIC_LATIN);	// Latin English characters
		blockList.add(UnicodeBlock.LATIN_1_SUPPLEMENT);
		blockList.add(UnicodeBlock.LATIN_EXTENDED_A);
	}
	
	/**
	 * NFD splits accented letters into a base letter plus combining marks, and the regex drops the
	 * marks, e.g. "Zürich" becomes "Zurich". The map replacements then give e.g. "St. John" ->
	 * "St0x03_John".
	 */
	public static String normalize(String inputName) {
		String name = Normalizer.normalize(inputName, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+","");
		for (String key : characterMap.keySet()) {
			name = name.replaceAll(key, characterMap.get(key));
		}
		return name;
	}
	
	/**
	 * Replaces each mapped value with its key, turning tokens from normalize back into characters.
	 */
	public static String denormalize(String inLine) {
		String line = inLine;
		for (String key : characterMap.keySet()) {
			line = line.replaceAll(characterMap.get(key), key);
		}
		return line;
	}
	
	/**
	 * An empty string counts as supported.
	 */
	private static boolean isSupportedUnicode(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (!blockList.contains(UnicodeBlock.of(name.charAt(i)))) return false;
		}
		return true;
	}
	
	/**
	 * Levels are consecutive from 0 to 5; getNext depends on level+1 being present in REGIONMAP
	 * and returns null after CITY.
	 */
	public static enum Region {
		WORLD(0),CONTINENT(1),SUBREGION(2),COUNTRY(3),PROVINCE(4),CITY(5); 
		
	    private int level;
	    
	    private Region(int l) {
	        level = l;
	    }
	    
	    public int getLevel() {
	        return level;
	    }
	    
	    private static final Map<Integer,Region> REGIONMAP = new HashMap<Integer,Region>();
	    static { for (Region region: EnumSet.allOf(Region.class)) {
	    	REGIONMAP.put(region.getLevel(), region);
	    }}
	    
	    public Region getNext() {
	    	if (level == Region.CITY.getLevel()) return null;
	    	return REGIONMAP.get(level+1);
	    }
	}
	
	private String outDelim = "__";
	private boolean storeOriginalLocation = false;
	private boolean normalizeAlternateNames = true;
	private boolean storeOriginalAncestry = false;
	private boolean storeAlternateNames = false;
	
	/**
	 * "World" is non-empty and ASCII, so the constructor cannot throw here.
	 */
	public LocationTree() {
		try {
			worldNode = new LocationNode("World",Region.WORLD);
		} catch (InvalidLocationException e) {
			// Should never happen
		}
	}
	
	/**
	 * Set the delimiter placed between ancestry levels in output writers
	 * @param delim
	 */
	public void setOutputDelimiter(String delim) {
		outDelim = delim;
	}
	
	public String getOutputDelimiter() {
		return outDelim;
	}
	
	/**
	 * Toggle whether the original, non-normalized 
	 * SMLocation ancestry should be kept in the
	 * locationTree at each node
	 * @param store
	 */
	public void setStoreOriginalAncestry(boolean store) {
		storeOriginalAncestry = store;
	}
	
	/**
	 * If original, non-normalized ancestry is not
	 * being stored for each node, consider setting
	 * to false to store original alternate names
	 * that have been captured
	 * @param normalize
	 */
	public void setNormalizeAlternateNames(boolean normalize) {
		normalizeAlternateNames = normalize;
	}
	
	public void setStoreOriginalLocation(boolean store) {
		storeOriginalLocation = store;
	}
	
	public void setStoreAlternateNames(boolean store) {
		storeAlternateNames = store;
	}
	
	/**
	 * Return set of unicode blocks that are accepted by SmarterMaps
	 * @return
	 */
	public static Set<UnicodeBlock> getBlockList() {
		// Returns a copy so callers cannot change the accepted blocks.
		return (HashSet<UnicodeBlock>) blockList.clone();
	}
	
	/**
	 * Ordering and equality use the normalized location, ignoring case. Siblings in the TreeSet
	 * that differ only in case therefore collapse into one node.
	 */
	private class LocationNode implements Comparable<LocationNode> {
		private Set<LocationNode> children = null;
		private String location = null;
		private String originalLocation = null;
		private String[] alternateNames = null;
		private LocationNode parent = null;

		private Region level = Region.WORLD;
		
		/**
		 * Input form: "name|original;;alt1;;alt2". The name part may carry a bracketed note or an
		 * "alternate name" list. Throws when the name part is empty or, after normalization, has
		 * unsupported characters.
		 */
		public LocationNode(String location, Region level) throws InvalidLocationException {
			if (location == null || location.isEmpty()) 
				throw new InvalidLocationException("Empty SMLocation");
			
			children = new TreeSet<LocationNode>();
			this.level = level; 
			
			String name = location;
			
			// Extract location name in SMLocation multiplicity and validate
			// Check for alternate names
			List<String> altNamesList = new ArrayList<String>();
			int originalPos = name.indexOf('|');
			if (originalPos != -1) {
				// Get/store original SMLocation portion
				String originalName = name.substring(originalPos+1);
				if (!originalName.isEmpty()) {
					// Get/store alternate names portion (if present)
					if (originalName.contains(ALT_DELIMITER)) {
						String[] xmlAltNames = originalName.substring(originalName.indexOf(ALT_DELIMITER) + ALT_DELIMITER.length()).split(ALT_DELIMITER);
						for (String altName : xmlAltNames) {
							altNamesList.add(normalizeAlternateNames ? normalize(altName) : altName);
						}
						originalName = originalName.substring(0,originalName.indexOf(ALT_DELIMITER));
					}
					originalLocation = originalName;
				}
				// A leading '|' leaves no location name.
				if (originalPos == 0) throw new InvalidLocationException("Empty SMLocation");
				// Location name ends when original name begins (if non=empty)
				name = name.substring(0,originalPos);
			}
			// Parse parenthetical (only expected at location name portion)
			if (name.contains("[") && name.contains("]") || name.contains("{") && name.contains("}")) {
				name = name.replaceAll("[{\\[]", "(");
				name = name.replaceAll("[\\]}]", ")");
			}
			
			if (name.contains("(") && name.contains(")")) {
				// Only the first parenthesis pair is examined.
				String altSpace = name.substring(name.indexOf('(')+1, name.indexOf(')'));
				// A note that is not an alternate-name list is cut from the name and kept as an
				// alternate name, e.g. "Springfield (Illinois)" -> name "Springfield", alternate
				// "Illinois".
				if (!altSpace.contains("alternate name")) {
					name = name.substring(0,name.indexOf('(')) + name.substring(name.indexOf(')')+1);
					name = name.replaceAll("  ", " ");
					name = name.trim();
					if (isSupportedUnicode(altSpace)) {
						altNamesList.add(normalizeAlternateNames ? normalize(altSpace) : altSpace);
					}
				}
				if (name.contains("alternate name")) {
					String altNamesLine = name.substring(name.indexOf(':')+1, name.lastIndexOf(')'));
					name = name.substring(0,name.indexOf('(')).trim();
					// Parse alternate names
					// Accept names only if all characters lie within the supported Unicode blocks
					String[] altNamesSplit = altNamesLine.split(";");
					for (int i = 0; i < altNamesSplit.length; i++) {
						altNamesLine = altNamesSplit[i].trim();
						if (!altNamesList.contains(altNamesLine)) {
							if (isSupportedUnicode(altNamesLine)) {
								altNamesList.add(normalizeAlternateNames ? normalize(altNamesLine) : altNamesLine);
							}
						}	
					}
				}
			} else if (name.contains("(") || name.contains(")")) {
				// An unmatched bracket is only logged; construction continues with the bracket
				// kept in the name.
				System.out.println("Error: Invalid opening/closing brackets for location: "+location);
			}
			alternateNames = altNamesList.toArray(new String[altNamesList.size()]);
			
			// Set original name if none was given above
			if ((originalLocation == null || originalLocation.isEmpty())) {
				// Falls back to the name before normalization.
				originalLocation = name;
			}
			
			// Perform this name processing in the end
			name = normalize(name);
			
			// Validation runs after normalization, so accents that normalize strips do not reject
			// a name.
			if (!isSupportedUnicode(name)) {
				throw new InvalidLocationException("SMLocation contains invalid characters");
			}
			this.location = name;
		}

		public Region getLevel() {
			return level;
		}

		public String getLocation() {
			return location;
		}
		
		public String getOriginalLocation() {
			return originalLocation;
		}
		
		public String[] getAlternateNames() {
			return alternateNames;
		}
		
		/**
		 * Linear scan using the case-insensitive compareTo; null when no child matches.
		 */
		public LocationNode getNext(LocationNode newNode) {
			for (LocationNode child : children) {
				if (child.compareTo(newNode) == 0) return child;
			}
			return null;
		}
		
		public void setParent(LocationNode parent) {
			this.parent = parent;
		}

		/**
		 * Callers check getNext first, because TreeSet.add ignores a node equal to an existing
		 * child.
		 */
		public void addChildNode(LocationNode newNode) {
			children.add(newNode);
			newNode.setParent(this);
		}

		public boolean hasChildren() {
			return !children.isEmpty();
		}
		
		public String getAncestry() {
			return getAncestry(Region.CONTINENT,outDelim,false);
		}
		
		public String getAncestry(boolean isXmlOutput) {
			return getAncestry(Region.CONTINENT,outDelim,isXmlOutput);
		}
		
		/**
		 * Walks from the parent upward, so the node's own name is excluded, as is any ancestor
		 * above level. For a province under World/Europe/Western_Europe/France, the defaults give
		 * "Europe__Western_Europe__France", and XML output gives "Europe__France".
		 */
		public String getAncestry(Region level, String delim, boolean isXmlOutput) {
			if (level.getLevel() > Region.CITY.getLevel() ||
					level.getLevel() < Region.WORLD.getLevel()) {
				System.out.println("Error: Invalid ancestry level");
				return "";
			}
			LocationNode nextParent = parent;
			
			// Store names for output
			Stack<String> nameStack = new Stack<String>();
			while (nextParent != null) {
				if (nextParent.level.getLevel() >= level.getLevel()) {
					// There are no subregion-level nodes in world output
					if (!isXmlOutput || nextParent.getLevel() != Region.SUBREGION) {
						nameStack.push(storeOriginalAncestry ? nextParent.originalLocation : nextParent.location);
					}
				}
				nextParent = nextParent.parent;
			}
			// Output content in order of descent
			StringBuilder out = new StringBuilder();
			while (!nameStack.isEmpty()) {
				out.append(nameStack.pop());
				if (!nameStack.isEmpty()) {
					out.append(delim);
				}
			}
			return out.toString();
		}
		
		@Override
		public int compareTo(LocationNode o) {
			return this.location.compareToIgnoreCase(o.location);
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof LocationNode)) return false;
			LocationNode loc = (LocationNode) o;
			return this.location.equalsIgnoreCase(loc.location);
		}
		
		@Override
		public String toString() {
			String ancestry = getAncestry();
			if (!ancestry.isEmpty()) ancestry += outDelim;
			
			return ancestry + (storeOriginalLocation ? originalLocation : location);
		}
		
		/**
		 * Output location nodes to writer with ancestry
		 * @param writer
		 * @throws IOException
		 */
		public void writeLocations(Writer writer) throws IOException {
			// All direct children are written before any recursion, so each sibling block appears
			// before its descendants.
			for (LocationNode child : children) {
				writer.write(child.toString()+"\n");
			}
			for (LocationNode child : children) {
				child.writeLocations(writer);
			}
			return;
		}
		
		/**
		 * Output location nodes to document element with ancestry
		 * @param curElement
		 * @param doc
		 * @param diffWriter
		 * @throws IOException
		 */
		public void writeLocations(Element curElement, Document doc, Writer diffWriter) throws IOException {
			for (LocationNode child : children) { 
				String outLocation;
				if (storeOriginalLocation) outLocation = child.getOriginalLocation();
				else outLocation = child.getLocation();
				
				Element locationElement = doc.createElement("string");
				String ancestry = child.getAncestry(true);
				// The name attribute always uses the normalized location, while the text uses the
				// original name when storeOriginalLocation is set.
				locationElement.setAttribute("name", ancestry + (ancestry.isEmpty() ? "" : outDelim) + child.getLocation());
				
				curElement.appendChild(locationElement);
				String[] names = child.getAlternateNames();
				StringBuilder nameAppend = new StringBuilder(outLocation);
				if (storeAlternateNames && names != null) {
					for (String name : child.getAlternateNames()) {
						nameAppend.append(ALT_DELIMITER+name);
					} 
				}
				locationElement.appendChild(doc.createTextNode(nameAppend.toString()));
				
				// Only country nodes go to diffWriter, in line format.
				if (child.getLevel() == Region.COUNTRY) {
					diffWriter.write(child.toString()+"\n");
				}
			}
			for (LocationNode child : children) {
				child.writeLocations(curElement,doc,diffWriter);
			}
		}
		
		/**
		 * Clean up all memory associated with location node tree
		 * @param curNode
		 */
		public void clearLocationNodes(LocationNode curNode) {
			// Empties every child set bottom-up; parent links are left as they are.
			for (LocationNode child : curNode.children) {
				clearLocationNodes(child);
				child.children.clear();
			}
			curNode.children.clear();
		}
	}
	
	private LocationNode worldNode;
	private LocationNode diffNode;
	
	public static final String XML_DELIMITER = "__";
	/**
	 * Separates alternate names in constructor input and in XML text output.
	 */
	public static final String ALT_DELIMITER = ";;";
	
	/**
	 * Add location to diffNode in a world-independent manner with ancestry nodes
	 * for viewing differences between Maps location sets
	 * @param regions
	 * @param maxRegion
	 * @return region-level at which insertion ends
	 */
	public Region addDiffNode(String[] regions, Region maxRegion) {
		// The diff tree is created on first use; addLocationNode consults it only once it has
		// children.
		if (diffNode == null) {
			try {
				diffNode = new LocationNode("World",Region.WORLD);
			} catch (InvalidLocationException e) {
			}
		}
		return addLocationNode(regions, maxRegion, diffNode, null);
	}
	
	/**
	 * Add location to worldNode with ancestry nodes
	 * @param regions
	 * @param maxRegion
	 * @return region-level at which insertion ends
	 */
	public Region addLocationNode(String[] regions, Region maxRegion) {
		return addLocationNode(regions,maxRegion,worldNode,diffNode);
	}
	
	/**
	 * Add location with LocationNode ancestry to LocationNode node
	 * If diffNode is populated, the subregion of each country is looked up in diffNode
	 * @param regions
	 * @param maxLevel
	 * @param node
	 * @return region-level at which insertion ends
	 */
	private Region addLocationNode(String[] regions, Region maxLevel, LocationNode node, LocationNode diffNode) {
		// max = min(regions.length, maxLevel). For example, 5 regions with COUNTRY(3) gives 3,
		// because regions[0] is the continent and index i maps to level i+1.
		int max = (regions.length < maxLevel.getLevel()) ? regions.length : maxLevel.getLevel();  
		
		List<LocationNode> nodeList = new LinkedList<LocationNode>();
		Region level = Region.CONTINENT;
		for (int i = 0; i < max; i++) {
			String region = regions[i];
			if (level == null) {
				System.out.println("Input line iterates past CITY region");
				return null;
			}
			try {
				// Verify country exists in one of the subregions in the diffNode
				if (diffNode != null && diffNode.hasChildren() && level == Region.SUBREGION) {
					// Region strings arrive normalized; they are denormalized because the
					// constructor normalizes again.
					LocationNode country = new LocationNode(denormalize(region),level);
					// Index 0 holds the continent node added on the first iteration.
					LocationNode cont = diffNode.getNext(nodeList.get(Region.CONTINENT.getLevel()-1));
					
					boolean matched = false;
					if (cont == null) return null;
					
					for (LocationNode subreg : cont.children) {
						LocationNode found = subreg.getNext(country);
						if (found != null) {
							// Copies the subregion as a new node, so no node is shared with the
							// diff tree.
							nodeList.add(new LocationNode(denormalize(subreg.getLocation()), subreg.getLevel()));
							level = level.getNext(); 
							matched = true;
							break;
						}
					}
					// Country not found in any location tree within continent
					if (!matched) return null;
				}
				nodeList.add(new LocationNode(denormalize(region),level));
			} catch (InvalidLocationException e) {
				System.out.println("SMLocation contains unsupported characters: " + denormalize(region));
				return null;
			}
			level = level.getNext();
		}
		// Returns null when every node already existed. Because max 0 also fails here, the list is
		// never empty at the get below.
		if (!addLocationNode(node,nodeList.iterator())) return null;
		return nodeList.get(nodeList.size()-1).getLevel();
	}
	
	/**
	 * Recurse through LinkedList of nodes to add each new child to current node
	 * while not replacing existing nodes already matching existing nodes in the tree 
	 * @param curNode
	 * @param nodeItr
	 * @return success
	 */
	private boolean addLocationNode(LocationNode curNode, Iterator<LocationNode> nodeItr) {
		// True once any new node is created; false when the whole path already exists.
		boolean result = false;
		if (!nodeItr.hasNext()) {
			return result;
		}
		LocationNode node = nodeItr.next();
		// Check ancestry
		LocationNode temp = curNode.getNext(node);
		if (temp != null) {
			result = addLocationNode(temp,nodeItr);
		} else {
			curNode.addChildNode(node);
			result = true; // is true if adding to leaf node
			
			if (nodeItr.hasNext()) {
				result = addLocationNode(node,nodeItr);
			}
		}
		return result;
	}
	
	/**
	 * Clean up memory structure of written location tree
	 */
	public void clear() {
		// Remove all location nodes from locationTree
		if (worldNode.hasChildren()) worldNode.clearLocationNodes(worldNode);
		if (diffNode != null && diffNode.hasChildren()) diffNode.clearLocationNodes(diffNode);
	}
	
	/**
	 * Output location nodes to writer in line format
	 * @param writer
	 * @throws IOException
	 */
	public void writeLocations(Writer writer) throws IOException {
		worldNode.writeLocations(writer);
	}

	/**
	 * Output location nodes to XML document element and write
	 * country nodes to diffWriter in line format
	 * @param curElement
	 * @param doc
	 * @param diffWriter
	 * @throws IOException
	 */
	public void writeLocations(Element curElement, Document doc, Writer diffWriter) throws IOException {
		worldNode.writeLocations(curElement,doc,diffWriter);
	}
	
	public static class InvalidLocationException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidLocationException(String msg) {
			super(msg);
		}
	}
}
