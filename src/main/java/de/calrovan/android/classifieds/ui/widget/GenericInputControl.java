package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.calrovan.android.classifieds.model.GenericAttributeDefinition;
import de.calrovan.android.classifieds.ui.OnSearchAttributeChangedListener;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base for one generic attribute's input. Iterating yields up to three name/value parameters: the
 * single value and the lt and gt bounds.
 */
public abstract class GenericInputControl extends FrameLayout implements
    Iterable<GenericInputControl.Parameter>
{

	/**
	 * A single parameter consisting of the parameter's name and its value.
	 */
	public static class Parameter
	{
		private final String name;
		private final String value;

		public Parameter(final String name, final String value)
		{
			this.name = name;
			this.value = value;
		}

		/**
		 * @return param name
		 */
		public final String getName()
		{
			return name;
		}

		/**
		 * @return value associated with the param name
		 */
		public final String getValue()
		{
			return value;
		}
	}

	/**
	 * The general input where the user enters the value for this generic attribute.
	 */
	private View input;

	protected final GenericAttributeDefinition genericAttribute;

	private final boolean returnEmptyParameterValue;

	/**
	 * The input is added as the only child and fills the width.
	 */
	public GenericInputControl(Context context, View input,
			GenericAttributeDefinition genericAttribute, boolean returnEmptyParameterValue)
	{
		super(context);

		this.input = input;
		this.genericAttribute = genericAttribute;
		this.returnEmptyParameterValue = returnEmptyParameterValue;

		addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Clicks go to the wrapped input rather than to this frame, since the input covers it.
	 */
	@Override
	public void setOnClickListener(OnClickListener l)
	{
		input.setOnClickListener(l);
	}

	/**
	 * Sets the value for this input control.
	 * This class only implements this to do nothing.
	 * Subclasses may implement this method in order to set the value.
	 *
	 * @param value the new value
	 */
	public void setParameterValue(String value)
	{
		// You may override this with an implementation to set the value, this class does nothing here
	}

	/**
	 * Sets the value for this input control.
	 * This class only implements this to do nothing.
	 * Subclasses may implement this method in order to set the value.
	 *
	 * @param gtValue new lower bound
	 * @param ltValue new upper bound
	 */
	public void setParameterValue(String gtValue, String ltValue)
	{
		// You may override this with an implementation to set the value, this class does nothing here
	}

	/**
	 * Subclasses override this to return the value of this input control.
	 * This class just returns <code>null</code>.
	 *
	 * @return current value, can be <code>null</code>
	 */
	protected String getParameterValue()
	{
		return null;
	}

	/**
	 * Subclasses override this to return the current value in the input control
	 * for the upper bound of a range filter.
	 * This class just returns <code>null</code>.
	 *
	 * @return current value, can be <code>null</code>
	 */
	protected String getLtParameterValue()
	{
		return null;
	}

	/**
	 * Subclasses override this to return the current value in the input control
	 * for the lower bound of a range filter.
	 * This class just returns <code>null</code>.
	 *
	 * @return current value, can be <code>null</code>
	 */
	protected String getGtParameterValue()
	{
		return null;
	}

	public final Parameter getParameter()
	{
		// Range attributes never report a single parameter, even if a value is set.
		if (genericAttribute.hasRangeParams() || genericAttribute.getParamName() == null)
		{
			return null;
		}

		String value = getParameterValue();
		// Empty values become "" when returnEmptyParameterValue is set; otherwise no parameter is
		// sent.
		if (Assert.isEmpty(value))
		{
			if (returnEmptyParameterValue)
			{
				value = "";
			}
			else
			{
				return null;
			}
		}

		return new Parameter(genericAttribute.getParamName(), value);
	}

	public final Parameter getLtParameter()
	{
		// Unlike getParameter, only a present lt name is required; hasRangeParams is not checked.
		if (genericAttribute.getLtParamName() == null)
		{
			return null;
		}

		String ltValue = getLtParameterValue();
		if (Assert.isEmpty(ltValue))
		{
			if (returnEmptyParameterValue)
			{
				ltValue = "";
			}
			else
			{
				return null;
			}
		}

		return new Parameter(genericAttribute.getLtParamName(), ltValue);
	}

	public final Parameter getGtParameter()
	{
		if (genericAttribute.getGtParamName() == null)
		{
			return null;
		}

		String gtValue = getGtParameterValue();
		if (Assert.isEmpty(gtValue))
		{
			if (returnEmptyParameterValue)
			{
				gtValue = "";
			}
			else
			{
				return null;
			}
		}

		return new Parameter(genericAttribute.getGtParamName(), gtValue);
	}

	/**
	 * Subclasses implement this to report attribute changes to the given listener.
	 */
	public abstract void setOnSearchAttributeChangedListener(
			OnSearchAttributeChangedListener onAttributeChangedListener);

	/**
	 * Order is single value, then lt, then gt. For example, a value and a gt bound give two
	 * parameters, in that order.
	 */
	public Iterator<Parameter> iterator()
	{
		Parameter param = getParameter();
		Parameter gtParam = getGtParameter();
		Parameter ltParam = getLtParameter();

		final int numParams =
		        (param == null ? 0 : 1)
		                + (ltParam == null ? 0 : 1)
		                + (gtParam == null ? 0 : 1);

		if (numParams == 0)
		{
			return Collections.<Parameter> emptyList().iterator();
		}
		else if (numParams == 1)
		{
			// With exactly one parameter and no single value, exactly one of gt and lt is
			// non-null.
			if (param == null)
			{
				param = (gtParam != null ? gtParam : ltParam);
			}
			return Collections.singleton(param).iterator();
		}

		// more than one parameter, put them all into a list
		List<Parameter> lst = new ArrayList<Parameter>(numParams);
		if (param != null)
		{
			lst.add(param);
		}
		if (ltParam != null)
		{
			lst.add(ltParam);
		}
		if (gtParam != null)
		{
			lst.add(gtParam);
		}
		return lst.iterator();
	}
}
