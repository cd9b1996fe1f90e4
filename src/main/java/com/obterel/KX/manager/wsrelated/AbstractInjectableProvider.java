/*
 * A Jersey provider that serves as its own injectable for @Context parameters of one fixed type.
 * Subclasses supply the value, and the PerRequest scope has Jersey obtain it again for each
 * request.
 */
package com.obterel.KX.manager.wsrelated;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.ws.rs.core.Context;

/**
 * Injects a value of one type into @Context parameters, worked out anew for each request.
 */
public abstract class AbstractInjectableProvider<E> extends AbstractHttpContextInjectable<E> implements InjectableProvider<Context, Type> {
	private final Type _type;

	public AbstractInjectableProvider(Type type) {
		_type = type;
	}

	@Override
	public Injectable<E> getInjectable(ComponentContext ic, Context a, Type c) {
		// Only an exactly equal Type matches. For any other parameter type, null tells Jersey that
		// this provider does not handle it.
		return c.equals(_type) ? this : null;
	}

	@Override
	public ComponentScope getScope() {
		return ComponentScope.PerRequest;
	}
}
