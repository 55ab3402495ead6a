package se.dradedex.milenix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The Story skin's variables are typed by its model (the class SkinModel of the story part): the text
 * "5" becomes the double its field holds, where without a model it would be read as an integer.
 * Needs the story part (story-skin) on the test class path.
 */
public class StorySkinModelTest {

	@Test
	public void skinVariableTextBecomesTheModelsType() {
		Config.getConfig().setProgramDirectory(new File("src/main/prog").getAbsoluteFile());
		AlbumBean engine = new AlbumBean();
		engine.setSkin("Story");
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("slideshowDelay", "5");
		engine.setSkinVariables(vars);

		Map skinVars = engine.getSkinVariables();
		assertEquals(Double.valueOf(5.0), skinVars.get("slideshowDelay"));
		assertEquals(Integer.valueOf(8), skinVars.get("thumbGap")); // Defaults come from the model
	}
}
