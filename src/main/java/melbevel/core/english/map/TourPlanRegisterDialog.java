/*
 * Builds a title-less dialog from the tour_register_dialog layout that shows a tour name, an icon
 * for the means of travel, and register and cancel buttons whose click handling the caller
 * supplies. The view references are looked up once in the constructor, so the setters can be
 * called any time after construction.
 */
package melbevel.core.english.map;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import melbevel.core.english.R;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.widget.KankoDialog;

public class TourPlanRegisterDialog extends KankoDialog {

    private TextView mTourName;
    private ImageView mTransImage;
    private Button mBtnRegister;
    private Button mBtnCancel;
    private Context mContext;

    public TourPlanRegisterDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tour_register_dialog);

        mTourName = (TextView)findViewById(R.id.tour_name);
        mTransImage = (ImageView)findViewById(R.id.trans_image);
        mBtnRegister = (Button)findViewById(R.id.btn_register);
        mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        mContext = context;
    }

    public void setTourName(String name){
        mTourName.setText(name);
    }

    /**
     * Picks the icon by comparing type with the WALK, BYKE and CAR values; an unmatched type keeps
     * the walk icon set as the default, and a null type throws on equals. The bitmap is built
     * through DpiFactory from the context's resources rather than set directly by resource id.
     */
    public void setTransImage(String type){
        int resId = R.drawable.tourcell_walk;

        if(type.equals(LocationSelectionMapActivity.TransType.WALK.getValue())){
            resId = R.drawable.tourcell_walk;
        }else if(type.equals(LocationSelectionMapActivity.TransType.BYKE.getValue())){
            resId = R.drawable.tourcell_byke;
        }else if(type.equals(LocationSelectionMapActivity.TransType.CAR.getValue())){
            resId = R.drawable.tourcell_car;
        }

        DpiFactory dpi = new DpiFactory(mContext);
        mTransImage.setImageBitmap(dpi.createDpiBitmap(mContext.getResources(), resId));
    }

    public void setRegisterBtnOnClickListener(View.OnClickListener listener){
        mBtnRegister.setOnClickListener(listener);
    }

    public void setCancelBtnOnClickListener(View.OnClickListener listener){
        mBtnCancel.setOnClickListener(listener);
    }
}
