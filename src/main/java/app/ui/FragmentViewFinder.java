/*
 * Looks up views inside a SupportFragment's rootView. Callers can check hasView first, because
 * findView throws IllegalStateException while the fragment has no view.
 */
package app.ui;

import android.view.View;

final class FragmentViewFinder
        extends ViewFinder
{
    final SupportFragment fragment;

    FragmentViewFinder( SupportFragment fragment )
    {
        this.fragment = fragment;
    }
    /* - */
    @Override
    public final View findView( final int id )
    {
        if ( this.fragment.rootView == null )
            throw new IllegalStateException( "Fragment does not have a view" );
        return this.fragment.rootView.findViewById( id );
    }
    /* - */
    @Override
    public final boolean hasView()
    {
        return ( this.fragment.rootView != null );
    }
}
