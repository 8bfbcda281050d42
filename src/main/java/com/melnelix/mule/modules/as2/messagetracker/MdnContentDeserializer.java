/*
 * Rebuilds an MdnContent from a JSON value that is itself escaped JSON text, turning its Base64
 * content back into bytes.
 */
package com.melnelix.mule.modules.as2.messagetracker;

import com.melnelix.mule.modules.as2.GlobalContext;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.mule.util.Base64;

/**
 * Deserializes MDN's info.
 *
 */
public class MdnContentDeserializer extends JsonDeserializer<MdnContent> {

	/**
	 * Deserializes/converts a Json String (representing MDN's info) into a MdnContent object.
	 * 
	 * @return MdnContent
	 * @throws IOException
	 */
	@Override
	public MdnContent deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

		// The token's text is Java-unescaped before parsing, so a string that holds escaped quotes
		// becomes a JSON tree the shared mapper can read.
		JsonNode jsonNode = GlobalContext.getInstance().getObjectMapper().readTree(StringEscapeUtils.unescapeJava(jp.getText()));
		 
		MdnContent mdnContent = new MdnContent();
		
        // An absent key leaves the matching MdnContent field unset, with no error.
        if(jsonNode.get("contentType") != null)
        	mdnContent.setContentType(jsonNode.get("contentType").asText());

        if(jsonNode.get("content") != null)
        	mdnContent.setContent(Base64.decode(jsonNode.get("content").asText().replace("\\\\n", "\n").replace("\\\\r", "\r")));

		return mdnContent;
	}
}
