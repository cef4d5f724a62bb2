/*
 * Subclasses give only a string resource id; onCreateView inflates the shared layout and puts that
 * string in its title view.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alianzago.user.R;

/**
 * A page that shows only its title.
 */
public abstract class PlainTitleFragment extends Fragment {

    protected abstract int getTitleId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        View view = inflater.inflate(R.layout.fragment_plain_title, container, false);
        ((TextView) view.findViewById(R.id.tvFragmentTitle)).setText(getTitleId());
        return view;
    }
}
