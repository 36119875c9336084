/*
 * Runs the container outside a test: one DataContext is shared through an inline ContextManager,
 * each argument becomes a Person passed to saveEntity, and a Table inside a Window supplies the
 * ids to print.
 */
package example;

import com.vaadin.data.CayenneContainer;
import com.vaadin.ui.Table;
import com.vaadin.ui.Window;

import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.access.DataContext;

// Saves a Person for each name given, then prints the names that a Table over the container shows.
public class Example
{
    public static void main(String[] args)
    {
        final ObjectContext context = DataContext.createDataContext();
        CayenneContainer<Person> container = new CayenneContainer<Person>(Person.class, "name",
                new CayenneContainer.ContextManager()
                {
                    @Override
                    public ObjectContext getCayenneContext()
                    {
                        return context;
                    }
                });
        for (String name : args)
        {
            Person person = new Person();
            person.setName(name);
            container.saveEntity(person);
        }

        Table table = new Table("People", container);
        new Window().addComponent(table);
        // Only the ids the Table currently shows are printed, which need not be every saved
        // Person.
        for (Object id : table.getVisibleItemIds())
        {
            System.out.println(table.getItem(id).getItemProperty("name"));
        }
    }
}
