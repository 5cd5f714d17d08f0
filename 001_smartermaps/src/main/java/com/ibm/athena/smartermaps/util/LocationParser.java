package com.ibm.athena.smartermaps.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.ibm.athena.smartermaps.util.LocationTree.Region;

/** Read Location information from input and write it to file.
 *  Primary methods:
 *  parse(String) -  parse location input locationFilename into the location tree,
 *                   collecting all invalid entries.
 *  writeLocations(String) - writes the parsed locations to file writeFilename (must call parse() first)
 *
 */


public class LocationParser
{
	/** values returned on parse function indicating failure */
	public static final int PARSE_FAIL = -1;

	/**
	 * "UTF8" is a charset alias Java accepts for UTF-8.
	 */
	private final static String ENCODE_TYPE = "UTF8";
	private final static String INPUT_DELIMITER = ",";
	
	/** input/output */
	private File workingDirectory;
	private FileInputStream locationInputStream = null;
	
	/**
	 * Passed to String.split, so it is a regular expression: "|" would split between every
	 * character and must be given as "\\|".
	 */
	private String delim = INPUT_DELIMITER;
	/**
	 * Stays null until parse or xmlParse runs, so getInvalidLines returns null before then.
	 */
	private List<String> invalidLines = null;
	
	private Region maxRegion = LocationTree.Region.COUNTRY;
	
	private LocationTree locationTree = null;
	
	public LocationParser(String directoryPath) throws FileNotFoundException
	{
		locationTree = new LocationTree();
		
		workingDirectory = new File(directoryPath);
		
		// Thrown without a message when the path is missing or is a plain file.
		if(workingDirectory.isDirectory() == false)
		{
			throw new FileNotFoundException();
		}
	}
	
	/** set lowest granuality of the locations to store
	 * @param region lowest level region
	 */
	public void setMaxRegion(Region region)
	{
		maxRegion = region;
	}
	
	/**
	 * True if XML file parser will store all alternate names,
	 * False if it will only store the primary name.
	 */
	public void setXMLStoreAlternateNames(boolean store)
	{
		locationTree.setStoreAlternateNames(store);
	}
	
	/**
	 * True if parser will provide normalized alternate names.
	 */
	public void setNormalizeAlternateNames(boolean normalize)
	{
		locationTree.setNormalizeAlternateNames(normalize);
	}
	
	
	/** True if XML file parser will store the original location classification.
	 * @param store
	 */
	public void setStoreOriginalLocation(boolean store)
	{
		locationTree.setStoreOriginalLocation(store);
	}
	
	/** True if XML file parser will store the original ancestry.
	 * @param store
	 */
	public void setStoreOriginalAncestry(boolean store)
	{
		locationTree.setStoreOriginalAncestry(store);
	}
	
	public void clear(){
		locationTree.clear();
		if (invalidLines != null) invalidLines.clear();
	}
	
	/** set the delimiter to parse the input location file
	 * @param delim
	 */
	public void setInputDelimiter(String delim)
	{
		this.delim = delim;
	}
	
	/**
	 * set the delimiter to write the output location file
	 * @param delim
	 */
	public void setOutputDelimiter(String delim)
	{
		locationTree.setOutputDelimiter(delim);
	}
	
	/**
	 * locations that fail validation during parsing. valid after parse is called
	 * @return list of invalid locations
	 */
	public List<String> getInvalidLines()
	{
		return invalidLines;
	}
	
	private boolean openFiles(String locationFileName)
	{
		try
		{
			// parse closes its stream when it is done, so each parse opens its own file.
			if(locationInputStream == null)
			{
				locationInputStream = new FileInputStream(new File(locationFileName));
			}
		}
		catch (FileNotFoundException e)
		{
			System.err.println("File not Found: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	private void closeFiles()
	{
		try
		{
			if(locationInputStream != null)
			{
				locationInputStream.close();
				locationInputStream = null;
			}
		}
		catch (IOException e)
		{
			//do nothing
		}
	}
	/**
	 * @param xmlFileName XML file containing location information
	 * @param diffFileName file of rename entries loaded into the location tree before parsing
	 * @return number of parsed entries, or LocationParser.PARSE_FAIL
	 */
	public int xmlParse(String xmlFileName, String diffFileName)
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		
		int linesParsed = 0;
		
		// load the difference file.
		try (BufferedReader diffReader = new BufferedReader(new InputStreamReader(new FileInputStream(workingDirectory.getAbsolutePath()+"/"+diffFileName),ENCODE_TYPE))) {
			// The diff file is loaded before the XML, and one rejected diff line fails the whole
			// call before the XML is read. The reader is closed either way.
			if(!loadDiff(diffReader))
			{
				return PARSE_FAIL;
			}
		}
		catch (IOException e1)
		{
			return PARSE_FAIL;
		}
		
		try{
			// do not resolve external entities in the input document
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Features are read when the builder is created, so they must be set first; an
			// unsupported one throws ParserConfigurationException and returns PARSE_FAIL.
			builder = builderFactory.newDocumentBuilder();
			
			// Only the first component and its first section are read. If either is missing,
			// item(0) is null and the NullPointerException that follows is not caught here.
			Document doc = builder.parse(new File(workingDirectory.getAbsolutePath()+"/"+xmlFileName));
			doc.getDocumentElement().normalize();
			//get root node
			Element rootElement = doc.getDocumentElement();
			//get "component" node
			Element componentElement = (Element) rootElement.getElementsByTagName("component").item(0);
			//get "section node"
			Element sectionElement = (Element) componentElement.getElementsByTagName("section").item(0);
			
			//list of invalid lines
			if (invalidLines == null)
			{
				invalidLines = new ArrayList<String>();
			}
			
			//read all string entries
			NodeList stringNodeList = sectionElement.getElementsByTagName("string");
			
			int lowest = LocationTree.Region.CITY.getLevel();
			
			for (int pos = 0; pos < stringNodeList.getLength(); pos++)
			{
				Node curNode = stringNodeList.item(pos);
				Element curElement = (Element) curNode;
				//combine the name attribute and the text content into one line
				String line = curElement.getAttribute("name");
				String location = curElement.getTextContent();
				// Each entry becomes "name|location" and goes through storeLine, split on the XML
				// delimiter; the "|" part is read by the LocationNode constructor.
				line += "|"+location;
				
				// Rejected lines are recorded in invalidLines and not counted.
				Region region = storeLine(line, LocationTree.XML_DELIMITER);
				
				if(region != null)
				{
					if(region.getLevel() < lowest)
					{
						lowest = region.getLevel();
					}
		
					linesParsed++;
				}
			}
			
		}
		catch (ParserConfigurationException e1) {
			System.err.println("Unable to construct document builder");
			return PARSE_FAIL;
		}
		catch (SAXException e)
		{
			return PARSE_FAIL;
		}
		catch (IOException e)
		{
			return PARSE_FAIL;
		}
		
		
		return linesParsed;
	}
	
	/** Parse given locationFileName, add valid entries to Location tree.
	 * after calling parse, invalid entries are available through getInvalidLines().
	 * @param locationFileName input filename
	 * @return number of parsed lines, or LocationParser.PARSE_FAIL
	 */
	public int parse(String locationFileName)
	{
		int linesParsed = 0;
		
		// Resolved against the working directory, joined with "/".
		if(openFiles(workingDirectory.getAbsolutePath()+"/"+locationFileName) == false)
		{
			return PARSE_FAIL;
		}
		
		try
		{
			BufferedReader lineReader = new BufferedReader(new InputStreamReader(locationInputStream,ENCODE_TYPE));
			String line;
			
			if (invalidLines == null)
			{
				invalidLines = new ArrayList<String>();
			}
			
			//keep track of lowest region for any inserted location
			int lowest = LocationTree.Region.CITY.getLevel();
			
			// Every line, blank ones included, goes through storeLine. The stream is closed
			// through closeFiles once the file is read or reading fails.
			while((line = lineReader.readLine()) != null)
			{
				Region region = storeLine(line, delim);
				if(region != null)
				{
					if(region.getLevel() < lowest)
					{
						lowest = region.getLevel();
					}

					linesParsed++;
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("Error: Failed to read input file");
			return PARSE_FAIL;
		}
		finally
		{
			closeFiles();
		}
		
		return linesParsed;
	}
	
	private boolean loadDiff(BufferedReader lineReader)throws IOException
	{
		String line;
		//read all difference entries
		while((line = lineReader.readLine()) != null)
		{
			String[] regions = line.split(LocationTree.XML_DELIMITER);
			
			if(locationTree.addDiffNode(regions, maxRegion)==null)
			{
				return false;
			}
		}
		
		return true;
	}
	
	private Region storeLine(String line, String delim)
	{
		// String.split drops trailing empty fields, so "a,b,," yields two regions, not four.
		String[] regions = line.split(delim);
		
		Region region = locationTree.addLocationNode(regions, maxRegion);
		
		if(region == null)
		{
			invalidLines.add(line);
		}
		
		return region;
	}
	
	/** Write valid entries to writeFileName.
	 * @param writeFileName output filename
	 * @return true if successful, false otherwise
	 */
	public boolean writeLocations(String writeFileName)
	{
		BufferedWriter outputWriter = null;
		
		try
		{
			// workingDirectory is joined as given, not as an absolute path as in the parse
			// methods.
			outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(workingDirectory+"/" + writeFileName),ENCODE_TYPE));
			
			locationTree.writeLocations(outputWriter);
			
			outputWriter.flush();
			outputWriter.close();
		}
		catch(IOException e)
		{
			return false;
		}
		
		// Reached only after a successful write. parse has closed its input stream already, so
		// this finds nothing open.
		closeFiles();
		
		return true;
	}
	
	/**Write valid entries to XML formatted writeFileName, and the rename entries to diffFileName.
	 * The document has the following structure:
	 *		<stringTable
	 *			xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	 *			localization="Content Locale" usage="CCLMessageFile.xsd">
	 *			<component name="MAP" usage="MapData strings">
	 *				<section name="FEA" usage="Feature names" type="UI">
	 *					...
	 *				</section>
	 * 			</component>
	 * 		</stringTable>
	 * 
	 * @param writeFileName XML output filename
	 * @param diffFileName difference output filename
	 * @return true if successful, false otherwise
	 */
	public boolean writeXMLLocations(String writeFileName, String diffFileName)
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		
		BufferedWriter diffWriter = null;
		
		try
		{
			builder = builderFactory.newDocumentBuilder();
			// The diff file is created or truncated here, before any location is written.
			diffWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(workingDirectory+"/" + diffFileName),ENCODE_TYPE));
		}
		catch (ParserConfigurationException e1) {
			System.err.println("Unable to construct document builder");
			return false;
		}
		catch(IOException e)
		{
			return false;
		}
		
		
		Document doc = builder.newDocument();
		Element rootElement = doc.createElement("stringTable");
		// The builder is not namespace-aware, so xmlns:xsi is a plain attribute written out as
		// given.
		rootElement.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
		rootElement.setAttribute("localization", "Content Locale");
		rootElement.setAttribute("usage","CCLMessageFile.xsd");
		doc.appendChild(rootElement);
		
		Element componentElement = doc.createElement("component");
		componentElement.setAttribute("name", "MAP");
		componentElement.setAttribute("usage", "MapData strings");
		rootElement.appendChild(componentElement);
		
		Element sectionElement = doc.createElement("section");
		sectionElement.setAttribute("name", "FEA");
		sectionElement.setAttribute("usage","Feature names");
		sectionElement.setAttribute("type","UI");
		componentElement.appendChild(sectionElement);
		
		try
		{
			locationTree.writeLocations(sectionElement, doc, diffWriter);
			
			diffWriter.flush();
			// The diff file is closed before the transform, so it stays written even when the XML
			// output fails.
			diffWriter.close();
			
			//write content into xml file
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(workingDirectory +"/"+ writeFileName));
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			// INDENT alone sets no width; this key gives two-space indentation with the JDK's
			// built-in transformer.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","2");
			transformer.transform(source, result);
		}
		catch (TransformerException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}

		
		return true;
	}
	
	
	/**
	 * Validate if the specified XML will be compliant with the given XSD file
	 * @param inputFileName Input XML file that will be tested for compliance
	 * @param xmlSchemaFileName XSD file to validate against
	 * @param schemaOutputFileName Errors output file will be written here; if no error in the structure, nothing will be written
	 * @return true if the XML file complies with the schema
	 */
	public static boolean validateXML(String inputFileName, String xmlSchemaFileName,String schemaOutputFileName)
	{
		String jaxpSchemaLanguage = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
		String w3cXmlSchema = "http://www.w3.org/2001/XMLSchema";
		String jaxpSchemaSource = "http://java.sun.com/xml/jaxp/properties/schemaSource";
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		boolean xsdValidate = true;
		
		dbf.setValidating(xsdValidate);

		if (xsdValidate) {
			try {
				// The schema language must be set before the schema source, because JAXP rejects a
				// source with no language. Both need a namespace-aware, validating factory.
				dbf.setAttribute(jaxpSchemaLanguage, w3cXmlSchema);
				dbf.setAttribute(jaxpSchemaSource, new File(xmlSchemaFileName));
				// do not resolve external entities in the input document
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				DocumentBuilder builder = dbf.newDocumentBuilder();
				SimpleErrorHandler handler = new SimpleErrorHandler(schemaOutputFileName);
				
				builder.setErrorHandler(handler);
				
				// The name is taken as a URI, not resolved against a working directory. Validation
				// errors go to the handler rather than throwing, so the result rests on hasErrors;
				// a fatal error throws SAXException and returns false. The error file is closed either way.
				try {
					builder.parse(inputFileName);
				} finally {
					handler.close();
				}
				
				
				//check if it has errors
				if(!handler.hasErrors())
				{
					return true;
				}
			} catch (ParserConfigurationException e) {
				return false;
			} catch (SAXException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		else
		{
			return true;
		}
		
		// Reached when the handler recorded errors.
		return false;
	}

}
