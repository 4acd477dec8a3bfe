package app.callbacks;

import com.zalreto.zalreto.net.Models;

import java.util.Comparator;

public final class TodoDoneComparator implements Comparator {

    @Override
    public final int compare(Object lhs, Object rhs) {
        return Boolean.compare(((Models.TodoItem) lhs).done, ((Models.TodoItem) rhs).done);
    }
}
