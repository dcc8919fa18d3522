/*
 * Produces a copy of a set of properties in which placeholders in both keys and values are
 * resolved through StringPropertyReplacement. The replacement context is either built from a
 * workflow context or passed in directly. The File and path overloads first load the properties
 * through FlexReadPropertiesFile, which tries the file system before the classpath.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.utils.PropertyReplacementContext;
import jaltenix.fd.core.utils.StringPropertyReplacement;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

public class FlexInMemoryPropertyReplacement 
{
	PropertyReplacementContext mPropertyReplacementContext;

	public FlexInMemoryPropertyReplacement(WorkflowExecutionContext workflowExecutionContext) 
	{
		mPropertyReplacementContext = new PropertyReplacementContext(workflowExecutionContext);
	}

	public FlexInMemoryPropertyReplacement(PropertyReplacementContext propertyReplacementContext) 
	{
		mPropertyReplacementContext = propertyReplacementContext;
	}

	public Properties replace(Properties props) throws FlexCheckedException 
	{
		// Results go into a new object, so the input Properties is left as it was.
		Properties replaced = new Properties();
		
		final StringPropertyReplacement r = new StringPropertyReplacement(mPropertyReplacementContext);
		final Iterator it = props.keySet().iterator();
		while(it.hasNext()) 
		{
			// Keys and values are cast to String, so the input must hold only strings.
			String key = (String)it.next();
			String value = (String)props.get(key);
			
			//replace the values
			key = r.replaceProperties(key);
			value = r.replaceProperties(value);
			
			// If two keys resolve to the same text, the one the iteration reaches last wins;
			// Properties gives no defined iteration order.
			replaced.put(key, value);
		}

		return replaced;
	}

	public Properties replace(File propsFile) throws FlexCheckedException 
	{
		Properties props = new FlexReadPropertiesFile(propsFile).getProperties(); 
		return replace(props);
	}

	public Properties replace(String propsFilePath) throws FlexCheckedException 
	{
		return replace(new File(propsFilePath));
	}
	
}
