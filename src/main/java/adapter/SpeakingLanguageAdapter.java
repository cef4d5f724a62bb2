/*
 * Shows a CheckBox for each Language and writes every toggle straight into the Language objects of
 * the list it was given. The caller therefore sees the changes through that same list. Only the
 * check state and name are bound; the row count follows the list's size.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.alianzago.user.R;
import com.jalnoria.eber.models.datamodels.Language;

import java.util.ArrayList;

/**
 * One check box per speaking language, bound to the language's selected flag. The applied
 * filter is rebuilt from those flags, so a toggle counts only once the filters are applied.
 */
public class SpeakingLanguageAdapter extends RecyclerView.Adapter<SpeakingLanguageAdapter.LanguageHolder> {

    private final Context context;
    private final ArrayList<Language> languages;

    public SpeakingLanguageAdapter(Context context, ArrayList<Language> languages,
                                   ArrayList<String> languageFilter) {
        this.context = context;
        this.languages = languages;
    }

    @Override
    public LanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LanguageHolder(LayoutInflater.from(context).inflate(R.layout.item_speaking_language, parent, false));
    }

    @Override
    public void onBindViewHolder(LanguageHolder holder, int position) {
        final Language language = languages.get(position);
        // The listener is removed before setChecked because a recycled holder still carries the
        // listener for the language it showed before. Without this step, setChecked would write
        // this row's state into that old language.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(language.getName());
        holder.checkBox.setChecked(language.isSelected());
        // Toggles write into the caller's Language object itself, not into a copy held here.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> language.setSelected(isChecked));
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    static class LanguageHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        LanguageHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cbSpeakingLanguage);
        }
    }
}
