package ag.a24h.widgets;

import android.view.KeyEvent;

/**
 * HorizontalList passes LEFT/RIGHT at an edge on when onLeft/onRight returns false.
 */
interface ListDelegate {
    // обработчик нажатий
    boolean dispatchKeyEvent(KeyEvent event);

    // в список попали крайний левый элемент, т.е. выход влево
    boolean onLeft();

    // в список попали крайний правый элемент, т.е. выход вправо
    boolean onRight();

    boolean onUp();

    boolean onDown();

    // запрос на фокус
    boolean isFocus();
}
