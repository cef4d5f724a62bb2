package app.ride.map;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalnoria.eber.MainDrawerActivity;

/**
 * The screens shown inside MainDrawerActivity: each reaches its host as activity and handles the
 * clicks of its own views.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected final String TAG = getClass().getSimpleName();
    protected MainDrawerActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainDrawerActivity) context;
    }
}
