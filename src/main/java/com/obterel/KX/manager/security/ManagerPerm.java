package com.obterel.KX.manager.security;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Manager permissions of a user. It has no members yet; the annotation lets Jackson write it as {}.
 */
@JsonAutoDetect
public class ManagerPerm {
}
