/**
 * Makes JAXB bind only explicitly annotated members here and marks the package's REST resources
 * CORS-allowed.
 */
@XmlAccessorType(XmlAccessType.NONE)
@CorsAllowed
package com.atlassian.fecrurestplugin.common.admin;

import com.atlassian.plugins.rest.common.security.CorsAllowed;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
