/*
 * Shows the information panel, which has two website links and a close button. Both links take the
 * level colour and check connectivity first: with no internet they show a dialog in Spanish or
 * English, and otherwise they open their page. Clicks on the panel background are swallowed, and
 * closing is handed to the host activity.
 */
package com.selvarel.man;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FragInfo extends Fragment {
    static String TAG="FragInfo";

    HomeActivity fragmentactivity;
    View view;

    public FragInfo() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The cast requires the host to be a HomeActivity; any other host throws
        // ClassCastException.
        fragmentactivity =  (HomeActivity) super.getActivity();

        view = inflater.inflate(R.layout.info, container, false);
        
        // Swallow clicks so they don't reach the views underneath
        RelativeLayout LayoutCompletoInfo =  view.findViewById(R.id.LayoutCompletoInfo);
        LayoutCompletoInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView textowebMan=  view.findViewById(R.id.textowebMan);
        // color_nivel must be a string that Color.parseColor accepts, or inflating the panel
        // throws.
        textowebMan.setTextColor(Color.parseColor(fragmentactivity.color_nivel));
        textowebMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message language follows EsCastellano: Spanish when it is true, English
                // otherwise.
                if (Utilidades.checkConex(fragmentactivity) == Utilidades.NOINTERNET ) {
                if (Utilidades.EsCastellano(fragmentactivity)) Utilidades.DialogoInfo(fragmentactivity, getString(R.string.sininternet));
                else Utilidades.DialogoInfo(fragmentactivity, getString(R.string.sininternet_en));
                }
                else Utilidades.LanzaPagina(fragmentactivity,"http://www.man.es");
            }
        });
        TextView textowebSamsung=  view.findViewById(R.id.textowebSamsung);
        textowebSamsung.setTextColor(Color.parseColor(fragmentactivity.color_nivel));
        textowebSamsung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilidades.checkConex(fragmentactivity) == Utilidades.NOINTERNET ) {
                    if (Utilidades.EsCastellano(fragmentactivity)) Utilidades.DialogoInfo(fragmentactivity, getString(R.string.sininternet));
                    else Utilidades.DialogoInfo(fragmentactivity, getString(R.string.sininternet_en));
                }
                else Utilidades.LanzaPagina(fragmentactivity,"https://www.samsung.com");
            }
        });

        final ImageView bCerrar =  view.findViewById(R.id.bCerrarInfo);
        bCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"Cerrar Info");
                // The activity hides the panel through its container id.
                fragmentactivity.OcultaFragment(R.id.LayoutInfo);

            }
        });

        return view;
    }
}
