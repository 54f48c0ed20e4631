/*
 * Identifies one property on one named Spring bean. Equality compares both names, so the class
 * serves as the duplicate check in BeanPropertyProcessor's lists.
 */
package com.dianping.lion.client.spring;

import com.dianping.lion.client.util.StringUtils;

public class BeanProperty {
	// beanName
	private String bean;
	// propertyName
	private String property;

	public BeanProperty(String bean, String property) {
		this.bean = bean;
		this.property = property;
	}

	public String getBean() {
		return bean;
	}

	public void setBean(String bean) {
		this.bean = bean;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof BeanProperty) {
			BeanProperty bd = (BeanProperty) object;
			return StringUtils.equals(bd.getBean(), bean)
				&& StringUtils.equals(bd.getProperty(), property);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines both names so that equal instances hash equally: hash = (19 * 17 +
		// bean.hashCode()) * 17 + property.hashCode().
		int hash = 19;
		hash = hash * 17 + bean.hashCode();
		hash = hash * 17 + property.hashCode();
		return hash;
	}
}
