package app.support;

import android.view.ViewGroup;
import android.widget.LinearLayout;

// Вес (layout_weight) вида внутри LinearLayout; свойство "weight" для ObjectAnimator
public class LinearWeightController {
    private final LinearLayout view;

    public LinearWeightController(LinearLayout view) {
        this.view = view;
    }

    public float getWeight() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof LinearLayout.LayoutParams ? ((LinearLayout.LayoutParams) params).weight : 0f;
    }

    public void setWeight(float weight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).weight = weight;
            view.setLayoutParams(params);
        }
    }
}
