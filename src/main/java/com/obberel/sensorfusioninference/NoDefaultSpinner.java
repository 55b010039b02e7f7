/*
 * Keeps a spinner showing its prompt until the user picks an item. setAdapter wraps the given
 * adapter in a dynamic proxy and hands that to the base spinner. It then forces the selected
 * positions to -1 through reflection. The proxy forwards every adapter call except getView for a
 * negative position, which it answers with a prompt view.
 */
package com.obberel.sensorfusioninference;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Spinner that shows its prompt instead of selecting the first item by default.
 */
public class NoDefaultSpinner extends AppCompatSpinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(SpinnerAdapter orig)
    {
        final SpinnerAdapter adapter = newProxy(orig);

        super.setAdapter(adapter);

        try {
            // These AdapterView methods are not public, so reflection reaches them. Calling them
            // after super.setAdapter overrides the starting selection the base class chose there,
            // and any failure is rethrown unchecked.
            final Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);

            final Method n = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            n.setAccessible(true);
            n.invoke(this, -1);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    protected SpinnerAdapter newProxy(SpinnerAdapter obj) {
        // The proxy implements only SpinnerAdapter, so the spinner sees that interface and not the
        // adapter's concrete class.
        return (SpinnerAdapter) Proxy.newProxyInstance(obj.getClass().getClassLoader(),
                new Class[]{ SpinnerAdapter.class },
                new SpinnerAdapterProxy(obj));
    }

    protected class SpinnerAdapterProxy implements InvocationHandler
    {
        protected SpinnerAdapter obj;
        protected Method getView;

        protected SpinnerAdapterProxy(SpinnerAdapter obj)
        {
            this.obj = obj;

            try
            {
                // Looked up once, so that invoke can recognise getView by equality with the Method
                // it receives.
                this.getView = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
            try
            {
                // The short-circuit limits the Integer cast to getView calls; other methods, some
                // with no arguments, go straight to the wrapped adapter. Exceptions thrown inside
                // the adapter are unwrapped, so callers see them unchanged.
                return ( m.equals(this.getView) && (Integer)(args[0]) < 0)
                        ? getView((Integer)args[0], (View)args[1], (ViewGroup)args[2])
                        : m.invoke(this.obj, args);
            }
            catch(InvocationTargetException e)
            {
                throw e.getTargetException();
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * For a position of -1 it inflates the platform's simple spinner item and fills it with
         * the spinner prompt; non-negative positions go to the wrapped adapter.
         */
        protected View getView(int position, View convertView, ViewGroup parent) throws IllegalAccessException
        {
            if (position < 0)
            {
                final TextView v = (TextView)((LayoutInflater)NoDefaultSpinner.this
                        .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(android.R.layout.simple_spinner_item, parent, false);
                v.setText(getPrompt());

                return v;
            }

            return this.obj.getView(position, convertView, parent);
        }

    }
}
