/*
 * Exercises CayenneContainer, a Vaadin container whose item ids are Cayenne ObjectIds, against a
 * database that setUp empties before every test. Every test shares one ObjectContext through
 * contextManager, which hands back whatever the context field holds when it is asked, so the
 * container built in setUp works in that test's fresh context. Helpers save rows in three ways:
 * through the container, straight through the context followed by refresh, or through a separate
 * context. The tests then check name ordering, index lookup, filtering, sorting, edits with
 * conversion, removal and item set change events.
 */
package com.vaadin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.ObjectId;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.query.SelectQuery;
import org.junit.Before;
import org.junit.Test;

import com.vaadin.data.util.filter.Compare;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.data.util.filter.UnsupportedFilterException;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.Window;

import example.Department;
import example.Person;

public class CayenneContainerTest
{
    private ObjectContext context;
    private CayenneContainer<Person> container;
    private final CayenneContainer.ContextManager contextManager = new CayenneContainer.ContextManager()
    {
        @Override
        public ObjectContext getCayenneContext()
        {
            // Reads the field on each call rather than keeping the first value, so the container
            // always gets the context that setUp made last.
            return context;
        }
    };

    @Before
    public void setUp()
    {
        // A new context per test keeps objects registered during an earlier test out of this one.
        context = DataContext.createDataContext();
        // Both tables are emptied and committed before the container is built, so sizes and first
        // and last ids count only this test's rows.
        context.deleteObjects(context.performQuery(new SelectQuery(Person.class)));
        context.deleteObjects(context.performQuery(new SelectQuery(Department.class)));
        context.commitChanges();
        // Rows are ordered by name, and the tests expect a case-sensitive order with uppercase
        // first: Bob, Carol, then alice.
        container = new CayenneContainer<Person>(Person.class, "name", contextManager);
    }

    /**
     * Hands a Person that no context holds to saveEntity and returns the ObjectId the container
     * assigns; the tests then find the row without calling refresh.
     */
    private ObjectId save(String name, Integer age)
    {
        Person person = new Person();
        person.setName(name);
        person.setAge(age);
        return container.saveEntity(person);
    }

    // Saves P000, P001 and so on in one commit and returns their ids in that order.
    private List<ObjectId> saveNumbered(int count)
    {
        List<Person> people = new ArrayList<Person>();
        for (int i = 0; i < count; i++)
        {
            Person person = context.newObject(Person.class);
            // Zero-padding keeps name order equal to number order: P009 sorts before P010, whereas
            // P9 would sort after P10.
            person.setName(String.format("P%03d", i));
            people.add(person);
        }
        // These rows are committed through the context, not the container, so refresh is needed
        // before the container counts them.
        context.commitChanges();
        container.refresh();
        List<ObjectId> ids = new ArrayList<ObjectId>();
        for (Person person : people)
        {
            // Ids are read after the commit, when each Person carries its permanent ObjectId.
            ids.add(person.getObjectId());
        }
        return ids;
    }

    private Object name(Object itemId)
    {
        // Reads through the container's property rather than the entity, so it checks what the
        // container shows.
        return container.getContainerProperty(itemId, "name").getValue();
    }

    private List<Object> namesByIndex()
    {
        // Walks indexes 0 to size minus one with getIdByIndex, so the result follows the current
        // sort and filters.
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < container.size(); i++)
        {
            names.add(name(container.getIdByIndex(i)));
        }
        return names;
    }

    // Records the containers of the item set changes that it is told.
    private static class ItemSetChanges implements Container.ItemSetChangeListener
    {
        /**
         * Holds one entry per event, so its size counts the events and each entry shows an event's
         * source.
         */
        private final List<Container> told = new ArrayList<Container>();

        @Override
        public void containerItemSetChange(Container.ItemSetChangeEvent event)
        {
            told.add(event.getContainer());
        }
    }

    private ObjectId saveInOtherContext(String name)
    {
        // A separate DataContext commits the row, so the container's context has not seen it until
        // addItem with the id or refresh.
        ObjectContext other = DataContext.createDataContext();
        Person person = other.newObject(Person.class);
        person.setName(name);
        other.commitChanges();
        return person.getObjectId();
    }

    @Test
    public void indexesRowsAsATableScrolls()
    {
        // 250 rows are more than one Table page, so scrolling to index 200 must reach rows far
        // from the start.
        List<ObjectId> ids = saveNumbered(250);
        assertEquals(120, container.indexOfId(ids.get(120)));

        Table table = new Table(null, container);
        new Window().addComponent(table);
        // Scrolling makes the Table ask the container for ids by index around 200.
        table.setCurrentPageFirstItemIndex(200);
        assertEquals(ids.get(200), table.getCurrentPageFirstItemId());
        // Rows 200 to 214 are the 15 rows of a Table's default page length, starting at index 200.
        assertTrue(table.getVisibleItemIds().containsAll(ids.subList(200, 215)));
        assertEquals(250, container.size());
        // Every index must round-trip: getIdByIndex(i) gives the i-th saved id, and indexOfId
        // gives i back.
        for (int i = 0; i < 250; i++)
        {
            assertEquals(ids.get(i), container.getIdByIndex(i));
            assertEquals(i, container.indexOfId(ids.get(i)));
        }
    }

    @Test
    public void walksForwardAndBackOverAllRows()
    {
        List<ObjectId> ids = saveNumbered(250);
        List<Object> forward = new ArrayList<Object>();
        // nextItemId returns null after the last row, which ends this loop.
        for (Object id = container.firstItemId(); id != null; id = container.nextItemId(id))
        {
            forward.add(id);
        }
        assertEquals(ids, forward);
        assertTrue(container.isLastId(ids.get(249)));

        List<Object> back = new ArrayList<Object>();
        for (Object id = container.lastItemId(); id != null; id = container.prevItemId(id))
        {
            // Inserting at the front turns the backward walk into forward order, so it can be
            // compared with ids directly.
            back.add(0, id);
        }
        assertEquals(ids, back);
        assertTrue(container.isFirstId(ids.get(0)));
        assertEquals(ids.get(249), container.lastItemId());
        assertNull(container.nextItemId(ids.get(249)));

        // After refresh, prevItemId must still find the neighbour of an id given again.
        container.refresh();
        assertEquals(ids.get(119), container.prevItemId(ids.get(120)));
    }

    @Test
    public void givesAllIdsInOrder()
    {
        List<ObjectId> ids = saveNumbered(120);
        NativeSelect select = new NativeSelect(null, container);
        select.setItemCaptionPropertyId("name");
        // NativeSelect takes its options from getItemIds, which must list all 120 ids in name
        // order.
        assertEquals(ids, new ArrayList<Object>(select.getItemIds()));
        assertEquals("P119", select.getItemCaption(ids.get(119)));
        assertTrue(container.containsId(ids.get(0)));
        // Item ids are ObjectIds, so a name is not an id even when it matches a row.
        assertFalse(container.containsId("P000"));
    }

    @Test
    public void addsSavedAndCommittedEntities()
    {
        save("Carol", null);
        ObjectId alice = save("alice", null);
        ObjectId bob = save("Bob", null);
        // Bob comes first because uppercase names sort before lowercase ones: Bob, Carol, alice.
        assertEquals(bob, container.firstItemId());
        ItemSetChanges changes = new ItemSetChanges();
        // The listener starts after the first three saves, so only the two later additions are
        // counted.
        container.addListener(changes);

        // Aaron sorts first, so the new row must go in at the head without a refresh.
        ObjectId aaron = save("Aaron", 20);
        assertEquals(aaron, container.firstItemId());
        assertEquals(bob, container.nextItemId(aaron));
        assertEquals(alice, container.lastItemId());

        ObjectId zoe = saveInOtherContext("zoe");
        // addItem with an id saved elsewhere brings that row in and returns its item; zoe sorts
        // last because lowercase z follows every other name.
        assertEquals("zoe", container.addItem(zoe).getItemProperty("name").getValue());
        assertEquals(zoe, container.lastItemId());
        assertEquals(zoe, container.nextItemId(alice));
        // One event comes from saveEntity and one from addItem, and each names this container as
        // its source.
        assertEquals(Arrays.asList(container, container), changes.told);
        try
        {
            // Rows come in only as saved entities or known ids, so the no-argument addItem throws.
            container.addItem();
            fail("entities are made outside the container");
        }
        catch (UnsupportedOperationException expected)
        {
            // Refused.
        }
    }

    @Test
    public void removesRowsAndFollowsFirstAndLast()
    {
        save("Carol", null);
        ObjectId alice = save("alice", null);
        ObjectId bob = save("Bob", null);
        assertEquals(alice, container.lastItemId());
        ItemSetChanges changes = new ItemSetChanges();
        container.addListener(changes);

        // The first row is Bob here; once it is gone, Carol becomes first.
        assertTrue(container.removeItem(container.firstItemId()));
        assertEquals("Carol", name(container.firstItemId()));
        // alice was the last row, so Carol, the only one left, is now also last.
        assertTrue(container.removeItem(alice));
        assertEquals("Carol", name(container.lastItemId()));
        assertEquals(1, container.size());
        assertFalse(container.containsId(bob));
        assertEquals(2, changes.told.size());
        // A fresh context queries the database, so this shows the removals were committed and not
        // just dropped from the container.
        assertEquals(1, DataContext.createDataContext().performQuery(new SelectQuery(Person.class)).size());
    }

    @Test
    public void refreshShowsRowsCommittedElsewhere()
    {
        save("Carol", null);
        save("alice", null);
        assertEquals("alice", name(container.lastItemId()));
        ItemSetChanges changes = new ItemSetChanges();
        container.addListener(changes);

        ObjectId zoe = saveInOtherContext("zoe");
        // Only refresh makes a row committed through another context appear, and it fires exactly
        // one item set change.
        container.refresh();
        assertEquals(zoe, container.lastItemId());
        assertEquals(3, container.size());
        assertEquals(1, changes.told.size());
        container.removeListener(changes);
        // With the listener removed, a second refresh leaves the count at one.
        container.refresh();
        assertEquals(1, changes.told.size());
    }

    @Test
    public void filtersAsAComboBoxAsks()
    {
        for (String name : Arrays.asList("Carol", "alice", "Bob", "Dave", "Alan", "erin", "Marta"))
        {
            save(name, null);
        }
        // Ignoring case and matching anywhere in the name, ar matches only Carol and Marta.
        SimpleStringFilter contains = new SimpleStringFilter("name", "ar", true, false);
        container.addContainerFilter(contains);
        assertEquals(Arrays.asList("Carol", "Marta"), namesByIndex());
        container.removeContainerFilter(contains);
        assertEquals(7, container.size());

        // The prefix a, ignoring case, gives Alan and alice, with Alan first because uppercase
        // sorts earlier.
        container.addContainerFilter(new SimpleStringFilter("name", "a", true, true));
        assertEquals(Arrays.asList("Alan", "alice"), namesByIndex());
        // Filters combine, so this case-sensitive match on n anywhere keeps only Alan of the two.
        container.addContainerFilter("name", "n", false, false);
        assertEquals(Arrays.asList("Alan"), namesByIndex());
        assertEquals(container.firstItemId(), container.lastItemId());
        container.removeAllContainerFilters();
        assertEquals(7, container.size());
        // After all filters are removed, erin is last because lowercase e follows every uppercase
        // name and alice.
        assertEquals("erin", name(container.lastItemId()));
    }

    @Test
    public void filterThatMatchesNothingLeavesNoRows()
    {
        save("Ann", 41);
        // No row starts with Zed, so firstItemId and lastItemId must return null rather than
        // throw.
        container.addContainerFilter("name", "Zed", true, true);
        assertEquals(0, container.size());
        assertNull(container.firstItemId());
        assertNull(container.lastItemId());
    }

    @Test
    public void refusesFiltersItCannotQuery()
    {
        // label is a bean property, not a database column, so a filter on it cannot be turned into
        // a query.
        container.addContainerProperty("label", String.class, null);
        try
        {
            container.addContainerFilter("label", "A", true, true);
            fail("an added bean property is not a column");
        }
        catch (UnsupportedOperationException expected)
        {
            // Refused.
        }
        try
        {
            // Only SimpleStringFilter can be turned into a query, so Compare.Equal is refused with
            // UnsupportedFilterException.
            container.addContainerFilter(new Compare.Equal("name", "Ann"));
            fail("only SimpleStringFilter is supported");
        }
        catch (UnsupportedFilterException expected)
        {
            // Refused.
        }
    }

    @Test
    public void readsAttributesRelationsAndTypes()
    {
        Department department = context.newObject(Department.class);
        department.setTitle("Sales");
        ObjectId ann = save("Ann", 41);
        ObjectId bob = save("Bob", null);
        ((Person) context.localObject(ann, null)).setDepartment(department);
        // One commit stores the new department together with Ann's link to it.
        context.commitChanges();
        ObjectId sales = department.getObjectId();

        Item item = container.getItem(ann);
        assertEquals("Ann", item.getItemProperty("name").getValue());
        assertEquals(41, container.getContainerProperty(ann, "age").getValue());
        // Relation values are ObjectIds, not entities: department gives the Sales id, and null
        // where it is unset, as for Bob.
        assertEquals(sales, item.getItemProperty("department").getValue());
        assertNull(container.getContainerProperty(bob, "department").getValue());

        CayenneContainer<Department> departments =
                new CayenneContainer<Department>(Department.class, "title", contextManager);
        // A to-many relation gives a list of ObjectIds, yet its type is the element entity Person
        // rather than a list type.
        assertEquals(Arrays.asList(ann), departments.getContainerProperty(sales, "people").getValue());
        assertEquals(Person.class, departments.getType("people"));
        assertEquals(Person.class, departments.getContainerProperty(sales, "people").getType());

        // The container-wide type of each property must match the type that the item's own
        // property reports.
        for (Object propertyId : Arrays.asList("name", "age", "department"))
        {
            assertEquals(item.getItemProperty(propertyId).getType(), container.getType(propertyId));
        }
        assertEquals(Integer.class, container.getType("age"));
        assertEquals(Department.class, container.getType("department"));
    }

    @Test
    public void editsConvertValuesAndTellListeners()
    {
        ObjectId ann = save("Ann", 41);
        Department department = context.newObject(Department.class);
        department.setTitle("Sales");
        context.commitChanges();
        final List<Object> told = new ArrayList<Object>();
        Property age = container.getContainerProperty(ann, "age");
        ((Property.ValueChangeNotifier) age).addListener(new Property.ValueChangeListener()
        {
            @Override
            public void valueChange(Property.ValueChangeEvent event)
            {
                told.add(event.getProperty().getValue());
            }
        });

        // The String 42 is converted to the Integer 42 before it is stored and reported to the
        // listener.
        age.setValue("42");
        assertEquals(Arrays.asList(42), told);
        // A relation is set by ObjectId, the same form in which it is read.
        container.getContainerProperty(ann, "department").setValue(department.getObjectId());
        try
        {
            age.setValue("forty");
            fail("a value with no conversion is refused");
        }
        catch (Property.ConversionException expected)
        {
            // The age stays 42.
        }

        Person person = (Person) context.localObject(ann, null);
        // updateEntity commits, returns the same id and reports the current value to the
        // property's listeners again, which adds the second 42.
        assertEquals(ann, container.updateEntity(person));
        assertEquals(Arrays.asList(42, 42), told);
        // A separate context reads from the database, so both edits are shown to be committed.
        ObjectContext other = DataContext.createDataContext();
        Person stored = (Person) other.localObject(ann, null);
        assertEquals(Integer.valueOf(42), stored.getAge());
        assertEquals("Sales", stored.getDepartment().getTitle());
    }

    @Test
    public void sortsWithTheNaturalOrderBreakingTies()
    {
        save("Dave", 30);
        save("Ann", 40);
        save("Carl", 30);
        save("Bea", 40);
        // Both mapped attributes must be sortable.
        assertTrue(container.getSortableContainerPropertyIds().containsAll(Arrays.asList("name", "age")));

        container.sort(new Object[] {"age"}, new boolean[] {true});
        // Ascending age puts the 30s before the 40s, and equal ages keep ascending names: Carl,
        // Dave, then Ann, Bea.
        assertEquals(Arrays.asList("Carl", "Dave", "Ann", "Bea"), namesByIndex());
        container.sort(new Object[] {"age"}, new boolean[] {false});
        // Descending reverses only the age; ties still run ascending by name.
        assertEquals(Arrays.asList("Ann", "Bea", "Carl", "Dave"), namesByIndex());
    }

    @Test
    public void addedBeanPropertiesGiveTheirValuesAndType()
    {
        ObjectId ann = save("Ann", 41);
        // A shown item stays cached, so the property is added after the item was made.
        Item shown = container.getItem(ann);
        assertTrue(container.addContainerProperty("label", String.class, null));
        assertTrue(container.getContainerPropertyIds().contains("label"));
        assertEquals(String.class, container.getType("label"));
        // The value comes from Person.getLabel, Ann (41), even for an item made before the
        // property existed.
        assertEquals("Ann (41)", shown.getItemProperty("label").getValue());

        assertTrue(container.removeContainerProperty("label"));
        // Removing it a second time returns false because it is already gone.
        assertFalse(container.removeContainerProperty("label"));
        assertFalse(container.getContainerPropertyIds().contains("label"));
    }
}
