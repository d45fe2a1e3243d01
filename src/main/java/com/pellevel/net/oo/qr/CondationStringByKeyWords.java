/*
 * Passes a block when its upper-cased fieldName text contains any comma-separated keyword, and
 * always passes when the expression is null or empty.
 */
package com.pellevel.net.oo.qr;

import com.pellevel.net.oo.OPBlock;
import com.pellevel.net.oo.OPException;

class CondationStringByKeyWords extends CondationField {
	String keyWordsExpression;//关键字,用,分割,或的关系 如： 电,煤
	String[] keyWords;

	@Override
	public boolean validate(OPBlock block) throws OPException {
		String value=block.getValueString(fieldName).toUpperCase();
		if(keyWordsExpression!=null && !keyWordsExpression.equals("")){
			for(int i=0;i<keyWords.length;i++){
				// Keywords are trimmed here, so the expression "coal, oil" matches "OIL"; a
				// keyword that trims to empty matches every value.
				if(value.indexOf(keyWords[i].trim())>=0)
					return true;
			}
			return false;
		}
		return true;
	}

	public String[] getKeyWords() {
		return keyWords;
	}

	public void setKeyWordsExpression(String keyWordsExpression) {
		if(keyWordsExpression!=null){
			this.keyWordsExpression=keyWordsExpression.toUpperCase();
			this.keyWords=this.keyWordsExpression.split(",");
		}
		else
			this.keyWordsExpression=null;
	}

}
