/*
 * Presents the rows of one Cayenne entity class, read through the context a ContextManager
 * supplies, as an indexed, sortable, filterable Vaadin container whose item ids are ObjectIds.
 * getBaseQuery builds each query from the string filters, which are ANDed as LIKE expressions. It
 * also adds the sort orderings, followed by one fixed order property. Backward navigation flips
 * normalOrder around a call, so the same query runs reversed. Navigation and index lookups fill
 * shared caches: two direction buffers, an index window, an id-to-index map, the first and last
 * ids, and the size. clearInternalCache drops all of these; filter and data changes also tell item
 * set listeners, while sorting does not. Items wrap one entity each and are cached weakly per id;
 * their properties rebind the entity to the context before reading or writing it.
 */
package com.vaadin.data;

import com.vaadin.data.util.MethodProperty;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.data.util.filter.UnsupportedFilterException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cayenne.CayenneRuntimeException;
import org.apache.cayenne.DataObject;
import org.apache.cayenne.DataObjectUtils;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.ObjectId;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.Persistent;
import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.query.Ordering;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;
import org.apache.cayenne.reflect.AttributeProperty;
import org.apache.cayenne.reflect.ClassDescriptor;
import org.apache.cayenne.reflect.PropertyVisitor;
import org.apache.cayenne.reflect.ToManyProperty;
import org.apache.cayenne.reflect.ToOneProperty;

/**
 * Item ids are Cayenne ObjectIds: the ids returned are those of the loaded entities, and ids
 * passed in are cast to ObjectId before they are used to look up entities.
 */
@SuppressWarnings( {"unchecked", "rawtypes"})
/**
 * This is a Vaadin Container proxy for a query-set of Cayenne entities.
 * Rows are loaded on demand through paginated queries and kept in small
 * row buffers and an item id to index cache.
 */
public class CayenneContainer<T extends Persistent>
        implements Container.Indexed,
                   Container.Sortable,
                   Container.ItemSetChangeNotifier,
                   Container.Filterable
{
    // loadItem counts its calls and sweeps itemCache for collected items once per this many calls.
    private static final int REFERENCE_CLEANUP_INTERVAL = 2000;
    private static final long serialVersionUID = -6410337120924382057L;

    /** How many rows will be kept in the row cache */
    private static final int ROW_BUF_SIZE = 100;

    /** How many item indexes will be kept in the item id to index cache */
    private static final int ID_TO_INDEX_MAX_SIZE = 300;

    // The entity class that is queried; its simple name also selects the Cayenne class descriptor.
    protected Class<T> type;
    // Asked for the ObjectContext on every operation; the container keeps no context of its own.
    protected final ContextManager contextManager;

    // Resolved on first use and then reused for the container's lifetime.
    private ClassDescriptor classDescriptor;

    // Appended as the last ordering of every query, so rows keep a fixed order within equal sort
    // values and flip together with normalOrder.
    private String orderPropertyName;

    // Drops every cached count, id, index and row buffer, then tells item set listeners so they
    // read the rows again. The weak item cache is kept, so items for ids that are still reachable
    // stay the same objects.
    public void refresh()
    {
        clearInternalCache();
        fireItemSetChange();
    }

    /**
     * Implements an item that handles an entity. It maintains a reference to the
     * entity. The container keeps item instances in an internal item cache so that
     * two gets with the same id return the same item.
     */
    public class EntityItem<T extends Persistent> implements Item
    {
        private static final long serialVersionUID = -2847179724504965599L;

        protected T pojo;
        protected Map<Object, Property> properties = new HashMap<Object, Property>();

        /**
         * Loads the entity for the id from the current context, then binds a MethodProperty for
         * every property added to the container so far.
         */
        public EntityItem(ObjectId id)
        {
            this.pojo = (T) DataObjectUtils.objectForPK(contextManager.getCayenneContext(), id);

            // We do not create properties until needed because
            // we do not know the type of the property at this stage

            for (String propertyId : addedProperties.keySet()) {
                addItemProperty(propertyId, new MethodProperty(pojo, propertyId));
            }
        }

        /**
         * @return the entity bound to this item
         */
        public T getPojo()
        {
            return pojo;
        }

        @Override
        public boolean addItemProperty(Object id, Property property) throws UnsupportedOperationException
        {
            // Replaces any property stored under the same id and always reports success.
            properties.put(id, property);
            return true;
        }

        @Override
        public Property getItemProperty(Object id)
        {
            // Never returns null. Any id gets a property that is created once and then reused, so
            // listeners stay attached across calls: a property added to the container after this
            // item was made is bound as MethodProperty, any other id as EntityItemProperty.
            Property p = properties.get(id);
            if (p == null)
            {
                p = addedProperties.containsKey(id) ? new MethodProperty(pojo, id.toString())
                                                    : new EntityItemProperty(id.toString());
                properties.put(id, p);
            }
            return p;
        }

        @Override
        public Collection<?> getItemPropertyIds()
        {
            // Lists the container's ids, mapped and added ones, not the keys of this item's own
            // map, so an id removed with removeItemProperty still appears here.
            return getContainerPropertyIds();
        }

        @Override
        public boolean removeItemProperty(Object id) throws UnsupportedOperationException
        {
            // Only this item's stored property is dropped; a later getItemProperty with the same
            // id builds a new one, without the listeners of the old one.
            Property removed = properties.remove(id);
            return removed != null;
        }

        /**
         * Represents a property bound to the entity bean
         */
        public class EntityItemProperty implements Property, Property.ValueChangeNotifier
        {
            private static final long serialVersionUID = -4086774943938055297L;
            /**
             * Name of the mapped Cayenne property; it is looked up in the class descriptor on each
             * access rather than held as an object.
             */
            private final String propertyName;
            /**
             * Created on the first addListener; null means nobody listens.
             */
            private List<ValueChangeListener> valueChangeListeners;

            public EntityItemProperty(String propertyName)
            {
                this.propertyName = propertyName;
            }

            public EntityItem<T> getEntityItem()
            {
                return EntityItem.this;
            }

            public T getPojo()
            {
                return EntityItem.this.pojo;
            }

            private org.apache.cayenne.reflect.Property getProperty()
            {
                // Looked up on every call, so the property always comes from the container's
                // cached descriptor.
                return (CayenneContainer.this.getClassDescriptor().getProperty(this.propertyName));
            }

            private boolean isAssociationProperty(org.apache.cayenne.reflect.Property property)
            {
                // Relations are read and written through ObjectIds instead of entity objects;
                // everything else counts as a plain attribute.
                return ((property instanceof ToManyProperty) || (property instanceof ToOneProperty));
            }

            @Override
            public Class<?> getType()
            {
                // Delegates to the container's type rule, so item and container report the same
                // type for a property.
                return getValueType(getProperty());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object getValue()
            {
                // Refresh and bind to the latest version

                EntityItem.this.pojo = (T) contextManager.getCayenneContext().
                        localObject(EntityItem.this.pojo.getObjectId(), EntityItem.this.pojo);

                // The entity was rebound just above through localObject, so the read below is made
                // on the instance the current context holds for this id.
                org.apache.cayenne.reflect.Property property = getProperty();
                if (!isAssociationProperty(property))
                {
                    // Plain attributes are returned as their Java value, read through the class
                    // descriptor.
                    return CayenneContainer.this.getClassDescriptor().getProperty(
                            this.propertyName).readProperty(EntityItem.this.pojo);
                }
                if (property instanceof ToManyProperty)
                {
                    // A to-many relation is returned as a new list of the related entities'
                    // ObjectIds, in the collection's order; an empty relation gives an empty list.
                    Collection<Persistent> pojos =
                            (Collection<Persistent>) ((DataObject) EntityItem.this.pojo)
                                    .readProperty(this.propertyName);
                    List<ObjectId> identifiers = new ArrayList<ObjectId>(pojos.size());
                    for (Persistent p : pojos)
                    {
                        identifiers.add(p.getObjectId());
                    }
                    return (identifiers);
                }
                if (property instanceof ToOneProperty)
                {
                    // An empty relation reads as null.
                    Persistent related = (Persistent) ((DataObject) EntityItem.this.pojo)
                            .readProperty(this.propertyName);
                    return related == null ? null : related.getObjectId();
                }
                if (property instanceof AttributeProperty)
                {
                    return ((DataObject) EntityItem.this.pojo).readProperty(this.propertyName);
                }
                throw new UnsupportedOperationException(
                        "Unknown property " + property.getName() + " " + property.getClass());
            }

            @Override
            public boolean isReadOnly()
            {
                // Always writable; setReadOnly cannot change this.
                return false;
            }

            @Override
            public void setReadOnly(boolean newStatus)
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setValue(Object newValue) throws ReadOnlyException, ConversionException
            {
                // Writes go into the entity in the current context without a commit; they reach
                // the database only when saveEntity, updateEntity or another commit on that
                // context runs.
                org.apache.cayenne.reflect.Property property = getProperty();
                try
                {
                    try
                    {
                        if (!isAssociationProperty(property))
                        {
                            Object value = newValue;
                            // A value of another class is converted through the type's String
                            // constructor: for an Integer attribute, the string "42" becomes new
                            // Integer("42"). A type without such a constructor, or text it
                            // rejects, throws and ends as a ConversionException.
                            if ((newValue != null) && (!getType().isAssignableFrom(
                                    newValue.getClass())))
                            {
                                Constructor<?> constr = getType().getConstructor(String.class);
                                value = constr.newInstance(newValue.toString());
                            }
                            property.writeProperty(getPojo(), null, value);
                        }
                        else if (property instanceof ToOneProperty)
                        {
                            // A to-one value comes in as an ObjectId, the form getValue hands out,
                            // and is resolved to the entity in the current context before it is
                            // written.
                            Object newPojoValue = CayenneContainer.this.getPojoByID((ObjectId) newValue);
                            property.writeProperty(getPojo(), null, newPojoValue);
                        }
                        // Rebinding after the write keeps pojo on the instance the current context
                        // holds for this id, and listeners are told only after that.
                        EntityItem.this.pojo = (T) contextManager.getCayenneContext().
                                localObject(getPojo().getObjectId(), null);

                        fireValueChange();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any failure inside, including a Cayenne runtime error, reaches the
                        // caller as a ConversionException wrapping it.
                        throw new ConversionException(e);
                    }
                }
                catch (CayenneRuntimeException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public String toString()
            {
                // Reads through getValue, so it shows the rebound entity's value; relations show
                // their ObjectId or id list, and null stays null rather than becoming text.
                Object v = getValue();
                if (v != null)
                {
                    return v.toString();
                }
                return null;
            }

            /**
             * Event carrying only the source property; listeners read the new value from it.
             */
            private class CayennePropertyValueChangeEvent implements ValueChangeEvent
            {
                private static final long serialVersionUID = 166764621324404579L;

                @Override
                public Property getProperty()
                {
                    return EntityItemProperty.this;
                }
            }

            private void fireValueChange()
            {
                // Notifies on a copy of the list, so a listener may add or remove listeners while
                // being called; updateEntity also calls this after a commit.
                if (valueChangeListeners != null)
                {
                    CayennePropertyValueChangeEvent event = new CayennePropertyValueChangeEvent();
                    Object[] listeners = valueChangeListeners.toArray();
                    for (Object listener : listeners)
                    {
                        ((ValueChangeListener) listener).valueChange(event);
                    }
                }
            }

            @Override
            public void addListener(ValueChangeListener listener)
            {
                // Listeners are kept once each, in the order first added; adding one again has no
                // effect.
                if (valueChangeListeners == null)
                {
                    valueChangeListeners = new LinkedList<>();
                }
                if (!valueChangeListeners.contains(listener))
                {
                    valueChangeListeners.add(listener);
                }
            }

            @Override
            public void removeListener(ValueChangeListener listener)
            {
                if (valueChangeListeners != null)
                {
                    valueChangeListeners.remove(listener);
                }
            }
        }
    }

    // True for the container's normal order. lastItemId and prevItemId flip it around a call, so
    // getBaseQuery and the row buffers work in reverse, and flip it back before returning.
    private boolean normalOrder = true;
    // Windows of up to ROW_BUF_SIZE rows used by nextItemId, one for forward steps and one for
    // backward steps, each read in its own query order.
    private List<T> ascRowBuffer, descRowBuffer;
    // Cached ends of the ordered set; null means not yet queried.
    private Object lastId, firstId;

    // Window used by getIdByIndex; it starts at indexRowBufferFirstIndex and holds up to
    // ROW_BUF_SIZE rows.
    private List<T> indexRowBuffer;
    private int indexRowBufferFirstIndex;

    // Forward index per item id, filled by navigation and index lookups; insertion order lets
    // getIdByIndex drop the oldest entry.
    private final Map<Object, Integer> idToIndex = new LinkedHashMap<>();

    // Set together by sort and read pairwise: orderAscendings[i] gives the direction of
    // orderPropertyIds[i].
    private boolean[] orderAscendings;
    private Object[] orderPropertyIds;

    // Row count under the current filters, or null until size() computes it again.
    private Integer size;

    private LinkedList<ItemSetChangeListener> itemSetChangeListeners;
    // Null when no filter is set; every filter present is ANDed into each query.
    private HashSet<ContainerFilter> filters;

    // cache Items created per id to allow using Item as a key
    private final HashMap<Object, WeakReference<EntityItem<T>>> itemCache =
            new HashMap<>();

    // Properties added through addContainerProperty, with the type given for each; items bind them
    // as MethodProperty, and they cannot be filtered.
    private final Map<String, Class<?>> addedProperties = new HashMap<String, Class<?>>();

    //the count of objects loaded to this point in time
    private int loadCount;

    // Takes the entity class, the property that fixes the base order, and the source of the
    // Cayenne context; no query runs until rows are asked for.
    public CayenneContainer(Class<T> entityType, String orderPropertyName, ContextManager contextMgr)
    {
        this.type = entityType;
        this.contextManager = contextMgr;
        this.orderPropertyName = orderPropertyName;
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue)
            throws UnsupportedOperationException
    {
        // Check if the bean has such a property
        boolean propertyExists = true;
        try
        {
            // The check only tries to instantiate the entity class and build a MethodProperty on
            // it; InstantiationException and IllegalAccessException make it report false, while
            // the id is recorded with its type in either case.
            new MethodProperty(this.type.newInstance(), propertyId.toString());
        }
        catch (InstantiationException ex)
        {
            ex.printStackTrace();
            propertyExists = false;
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
            propertyExists = false;
        }
        this.addedProperties.put(propertyId.toString(), type);
        return propertyExists;
    }

    public ObjectId saveEntity(T entity)
    {
        // A transient entity is first registered in the context. The commit then writes every
        // pending change in that context, not only this entity, and refresh drops all caches and
        // notifies item set listeners. The id is read after both, from the committed entity.
        if (entity.getPersistenceState() == PersistenceState.TRANSIENT)
        {
            contextManager.getCayenneContext().registerNewObject(entity);
        }
        contextManager.getCayenneContext().commitChanges();
        refresh();
        return getIdForPojo(entity);
    }

    @SuppressWarnings("unchecked")
    public Serializable updateEntity(T entity)
    {
        if (entity.getPersistenceState() == PersistenceState.TRANSIENT)
        {
            contextManager.getCayenneContext().registerNewObject(entity);
        }
        contextManager.getCayenneContext().commitChanges();

        // Unlike saveEntity, no refresh runs: counts, indexes and buffers stay, and only a live
        // cached item for this id is updated.
        EntityItem<T> item = null;
        ObjectId itemId = getIdForPojo(entity);
        if (itemCache != null)
        {
            WeakReference<EntityItem<T>> weakReference = itemCache.get(itemId);
            if (weakReference != null)
            {
                item = weakReference.get();
                if (item != null)
                {
                    // The cached item is rebound to the given entity object, so later reads start
                    // from it.
                    item.pojo = entity;
                }
            }
        }

        if (item != null)
        {
            // Parse each property of this entity and call all listeners
            for (Object id : item.getItemPropertyIds())
            {
                // getItemProperty creates a property for ids not yet used on this item; such a new
                // property has no listeners, so firing it does nothing.
                Property p = item.getItemProperty(id);
                if (p instanceof EntityItem.EntityItemProperty)
                {
                    EntityItem.EntityItemProperty ep = (EntityItem.EntityItemProperty) p;
                    ep.fireValueChange();
                }
            }
        }
        return itemId;
    }

    @Override
    public Object addItem() throws UnsupportedOperationException
    {
        // New rows must be created and registered in the context elsewhere, then passed to
        // saveEntity or addItem(Object).
        throw new UnsupportedOperationException("Cayenne objects should be created outside container!");
    }

    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException
    {
        Item newItem = null;
        try
        {
            // The id must already name a row the context can load; the entity is then committed
            // through saveEntity, which also refreshes the container.
            T p = (T) DataObjectUtils.objectForPK(contextManager.getCayenneContext(), (ObjectId) itemId);
            if (p != null)
            {
                saveEntity(p);
                // The returned item is built fresh and not put in itemCache, so getItem with the
                // same id gives a different instance.
                newItem = new EntityItem<T>((ObjectId) itemId);
            }
            return newItem;
        }
        catch (CayenneRuntimeException e)
        {
            e.printStackTrace();
            // Cayenne failures end as null, as does a lookup that finds no entity.
            return null;
        }
    }

    @Override
    public boolean containsId(Object itemId)
    {
        try
        {
            // A primary key lookup that ignores the filters, so an id the filters exclude still
            // counts as contained; a non-ObjectId id is caught and gives false.
            return DataObjectUtils.objectForPK(contextManager.getCayenneContext(), (ObjectId) itemId) != null;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Property getContainerProperty(Object itemId, Object propertyId)
    {
        // Goes through getItem, so the property comes from the cached item and keeps its
        // listeners; itemId must not be null.
        return getItem(itemId).getItemProperty(propertyId);
    }

    @Override
    public Collection getContainerPropertyIds()
    {
        // getSortableContainerPropertyIds builds a new list on every call, so appending the added
        // ids leaves no state behind; mapped names come first.
        Collection propertyIds = getSortableContainerPropertyIds();
        propertyIds.addAll(this.addedProperties.keySet());
        return propertyIds;
    }

    private ClassDescriptor getClassDescriptor()
    {
        return getClassDescriptor(this.type);
    }

    private ClassDescriptor getClassDescriptor(Class<?> clazz)
    {
        // The descriptor is found by the entity's simple class name and cached on first use.
        if (this.classDescriptor == null)
        {
            this.classDescriptor =
                    contextManager.getCayenneContext().getEntityResolver().
                            getClassDescriptor(clazz.getSimpleName());
        }
        return this.classDescriptor;
    }

    @Override
    public EntityItem<T> getItem(Object itemId)
    {
        EntityItem<T> item = null;

        // A null id gives null; any other id must be an ObjectId.
        if (itemId != null)
        {
            item = loadItem((ObjectId) itemId);
        }

        return item;
    }

    protected EntityItem<T> loadItem(ObjectId itemId)
    {
        // Counts this load toward the periodic sweep of collected entries.
        cleanCache();

        WeakReference<EntityItem<T>> weakReference = itemCache.get(itemId);
        EntityItem<T> item = null;
        // An item still reachable elsewhere is reused, so the same id yields the same Item object
        // and items can serve as map keys.
        if (weakReference != null)
        {
            item = weakReference.get();
            if (item != null)
            {
                return item;
            }
        }
        // A missing or collected entry is replaced by a new item held through a weak reference, so
        // the cache alone does not keep it alive.
        item = new EntityItem<>(itemId);
        itemCache.put(itemId, new WeakReference<>(item));
        return item;
    }

    //prevent memory leaks due to long-lived cached object references
    //by removing cache entries which would no longer be strongly reachable
    private void cleanCache()
    {
        // With the interval at 2000, the sweep runs on the 2000th, 4000th and each later multiple;
        // between sweeps, entries for collected items simply stay in the map.
        if (++loadCount % REFERENCE_CLEANUP_INTERVAL == 0)
        {
            //clean the cache to prevent memory leaks which would occur as long as there are objects
            //that could be garbage collected because they are referenced only via weak references
            Set<Map.Entry<Object, WeakReference<EntityItem<T>>>> entries = itemCache.entrySet();
            Iterator<Map.Entry<Object, WeakReference<EntityItem<T>>>> iterator = entries.iterator();
            while (iterator.hasNext())
            {
                Map.Entry<Object, WeakReference<EntityItem<T>>> entry = iterator.next();
                if (entry.getValue().get() == null)
                {
                    iterator.remove();
                }
            }
        }
    }

    public Collection<?> getItemIds()
    {
        // Runs the full filtered and ordered query and resolves every row, so the cost grows with
        // the whole result, not with a page.
        SelectQuery query = getBaseQuery();
        List<T> pojos = contextManager.getCayenneContext().performQuery(query);
        List<ObjectId> ids = new ArrayList<ObjectId>(pojos.size());
        for (T pojo : pojos)
        {
            ids.add(getIdForPojo(pojo));
        }
        return ids;
    }

    public Class<?> getType(Object propertyId)
    {
        // An added id wins over a mapped property of the same name; otherwise the name must be
        // mapped in the class descriptor.
        if (addedProperties.keySet().contains(propertyId))
        {
            // user-defined property: return the type it was added with
            return addedProperties.get(propertyId);
        }

        org.apache.cayenne.reflect.Property property =
                getClassDescriptor().getProperty(propertyId.toString());

        return getValueType(property);
    }

    // The type of a mapped property's values, for the container and for EntityItemProperty.
    private Class<?> getValueType(org.apache.cayenne.reflect.Property property)
    {
        // Attributes report their mapped Java class; both relation kinds report the target entity
        // class, so a to-many property reports the element entity rather than a collection type.
        if (property instanceof AttributeProperty)
        {
            ObjAttribute attribute = ((AttributeProperty) property).getAttribute();
            return attribute.getJavaClass();
        }
        if (property instanceof ToOneProperty)
        {
            return ((ToOneProperty) property).getTargetDescriptor().getObjectClass();
        }
        if (property instanceof ToManyProperty)
        {
            return ((ToManyProperty) property).getTargetDescriptor().getObjectClass();
        }
        throw new UnsupportedOperationException(
            "Get type of non Attribute propery " + "unsupported yet");
    }

    @Override
    public boolean removeAllItems() throws UnsupportedOperationException
    {
        // Nothing is deleted; the call always returns false.
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException
    {
        boolean propertyExisted = false;
        // Only ids from addContainerProperty can be removed; a mapped property id returns false.
        // Items already built keep the MethodProperty they bound.
        Class<?> removed = this.addedProperties.remove(propertyId);
        if (removed != null)
        {
            propertyExisted = true;
        }
        return propertyExisted;
    }

    @Override
    public boolean removeItem(Object itemId) throws UnsupportedOperationException
    {
        // Deletes and commits at once, which also commits any other pending change in the context,
        // then refreshes; it returns true whenever no exception is thrown.
        Object p = DataObjectUtils.objectForPK(contextManager.getCayenneContext(), (ObjectId) itemId);
        contextManager.getCayenneContext().deleteObject(p);
        contextManager.getCayenneContext().commitChanges();
        refresh();
        return true;
    }

    public void addListener(ItemSetChangeListener listener)
    {
        if (itemSetChangeListeners == null)
        {
            itemSetChangeListeners = new LinkedList<>();
        }
        // Unlike value change listeners, duplicates are not checked here, so a listener added
        // twice is called twice.
        itemSetChangeListeners.add(listener);
    }

    @Override
    public void removeListener(ItemSetChangeListener listener)
    {
        if (itemSetChangeListeners != null)
        {
            itemSetChangeListeners.remove(listener);
        }
    }

    private void fireItemSetChange()
    {
        if (itemSetChangeListeners != null)
        {
            // Listeners are called from a copy, so they may change the listener list while being
            // notified.
            Object[] listeners = itemSetChangeListeners.toArray();
            ItemSetChangeEvent event = new ItemSetChangeEvent()
            {
                private static final long serialVersionUID = -3002746333251784195L;

                @Override
                public Container getContainer()
                {
                    return CayenneContainer.this;
                }
            };
            for (Object listener : listeners)
            {
                ((ItemSetChangeListener) listener).containerItemSetChange(event);
            }
        }
    }

    @Override
    public int size()
    {
        // The count is cached until clearInternalCache sets size back to null, which filtering,
        // sorting, refresh and the saving or removing methods all trigger.
        if (size == null)
        {
            // With page size 1 the result is a paginated list, so its size is known without
            // resolving every object. Only the rows that the filters keep are counted.
            SelectQuery query = new SelectQuery(type, getBaseExpression());
            query.setPageSize(1);
            size = contextManager.getCayenneContext().performQuery(query).size();
        }
        return size;
    }

    @Override
    public Object addItemAfter(Object previousItemId) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Item addItemAfter(Object previousItemId, Object newItemId) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    private SelectQuery getBaseQuery()
    {
        Expression expr = getBaseExpression();
        // Passing !normalOrder reverses every ordering when the container navigates backwards, so
        // the same query yields rows from the far end first.
        List<Ordering> orders = getOrder(orderPropertyName, !normalOrder);
        SelectQuery query;
        // Without filters the query selects every row of the entity.
        if (expr == null)
        {
            query = new SelectQuery(type);
        }
        else
        {
            query = new SelectQuery(type, expr);
        }
        for (Ordering order : orders)
        {
            query.addOrdering(order);
        }
        return query;
    }

    protected final List<Ordering> getOrder(String orderPropertyName, boolean flipOrder)
    {
        // Sort columns go first so they decide the order; orderPropertyName goes last and only
        // orders rows that tie on them. Sorting by name ascending with order property id gives
        // name ASC, id ASC, and the flipped form name DESC, id DESC.
        List<Ordering> orders = new ArrayList<Ordering>();
        //first add default order(s) introduced by sort
        orders.addAll(getDefaultOrder(flipOrder));
        //then add order by property
        orders.add(getNaturalOrder(orderPropertyName, flipOrder));
        return orders;
    }

    protected List<Ordering> getDefaultOrder(boolean flipOrder)
    {
        List<Ordering> orders = new ArrayList<Ordering>();
        // Before any sort call, or after sort with a null array, no sort orderings are added.
        if (orderPropertyIds != null)
        {
            for (int i = 0; i < orderPropertyIds.length; ++i)
            {
                String orderPropertyId = orderPropertyIds[i].toString();
                // orderAscendings must be at least as long as orderPropertyIds; flipping inverts
                // each direction, so a descending column becomes ascending in reverse navigation.
                boolean ascending = flipOrder ? !orderAscendings[i] : orderAscendings[i];

                if (ascending)
                {
                    orders.add(new Ordering(orderPropertyId, SortOrder.ASCENDING));
                }
                else
                {
                    orders.add(new Ordering(orderPropertyId, SortOrder.DESCENDING));
                }
            }
        }
        return orders;
    }

    /**
     * All filters apply together. A filter matches values that start with its text, or with
     * onlyMatchPrefix false, values that contain it.
     *
     * @return null if base expression is not defined.
     */
    protected Expression getBaseExpression()
    {
        Expression expr = null;
        if (filters != null)
        {
            for (ContainerFilter filter : filters)
            {
                String filterPropertyName = filter.propertyId.toString();
                // With filter text abc, prefix matching gives the pattern abc% and otherwise
                // %abc%.
                String pattern = filter.onlyMatchPrefix ? filter.filterString + "%"
                                                        : "%" + filter.filterString + "%";
                Expression filterExpr;
                // The ignore-case form compares case-insensitively; in that case ContainerFilter
                // has already lowercased the stored text.
                if (filter.ignoreCase)
                {
                    filterExpr = ExpressionFactory.likeIgnoreCaseExp(filterPropertyName
                                                                     , pattern);
                }
                else
                {
                    filterExpr = ExpressionFactory.likeExp(filterPropertyName
                                                           , pattern);
                }
                // Filters are joined with AND in HashSet order, which does not change the result.
                expr = (expr == null) ? filterExpr : expr.andExp(filterExpr);
            }
        }
        return expr;
    }

    protected Ordering getNaturalOrder(String orderPropertyName, boolean flipOrder)
    {
        // The flip matches getDefaultOrder, so all orderings of a query turn together.
        if (flipOrder)
        {
            return new Ordering(orderPropertyName, SortOrder.DESCENDING);
        }
        else
        {
            return new Ordering(orderPropertyName, SortOrder.ASCENDING);
        }
    }

    @Override
    public Object firstItemId()
    {
        // The first id is queried once and cached until clearInternalCache resets it.
        if (firstId == null)
        {
            firstId = firstItemId(true);
        }
        return firstId;
    }

    protected Object firstItemId(boolean byPassCache)
    {
        // False simply delegates to the cached firstItemId.
        if (byPassCache)
        {
            SelectQuery query = getBaseQuery();
            // Only the first row of the current order is fetched.
            query.setFetchLimit(1);
            List<T> rows = contextManager.getCayenneContext().performQuery(query);
            if (rows.isEmpty())
            {
                // An empty container has no first or last id.
                return null;
            }
            Object id = getIdForPojo(rows.get(0));
            // In normal order the first row has index 0. When lastItemId runs this with the order
            // flipped, it is the last row: with 250 rows, index 249.
            idToIndex.put(id, normalOrder ? 0 : size() - 1);
            return id;
        }
        else
        {
            return firstItemId();
        }
    }

    private ObjectId getIdForPojo(Object pojo)
    {
        // Accepts any Persistent; other objects fail the cast.
        return ((Persistent) pojo).getObjectId();
    }

    private Object getPojoByID(ObjectId id)
    {
        // Resolves an id in the current context; used for to-one writes and index searches.
        return DataObjectUtils.objectForPK(contextManager.getCayenneContext(), id);
    }

    @Override
    public boolean isFirstId(Object itemId)
    {
        // The first call may run a query; after that it compares with the cached first id. itemId
        // must not be null.
        return itemId.equals(firstItemId());
    }

    @Override
    public boolean isLastId(Object itemId)
    {
        // The first call may run the reversed query behind lastItemId; itemId must not be null.
        return itemId.equals(lastItemId());
    }

    @Override
    public Object lastItemId()
    {
        if (lastId == null)
        {
            // Flipping normalOrder makes firstItemId(true) query the reversed order, whose first
            // row is the last one, and record its index as size() - 1; the flag is restored right
            // after.
            normalOrder = !normalOrder;
            lastId = firstItemId(true);
            normalOrder = !normalOrder;
        }
        return lastId;
    }

    @Override
    public Object nextItemId(Object itemId)
    {
        // The last item has no successor, so this returns without a query. In reverse order
        // prevItemId has checked for the first item already.
        if (normalOrder && isLastId(itemId))
        {
            return null;
        }

        // A throwaway item only to load the entity for the id; it is not put in itemCache.
        EntityItem<T> item = new EntityItem((ObjectId) itemId);
        List<T> buffer = getRowBuffer();

        // First try to look in the cache
        try
        {
            // A null buffer, or a match in the buffer's last slot where get(curBufIndex + 1) runs
            // past the end, throws and falls through to a fresh query below.
            int curBufIndex = buffer.indexOf(item.getPojo());
            if (curBufIndex != -1)
            {
                T object = buffer.get(curBufIndex + 1);
                return getIdForPojo(object);
            }
        }
        catch (Exception e)
        {
            // Not in cache
        }

        // Calculate current index
        int currentIndex = indexOfId(itemId);
        // Offset of the next row in forward order: the item at index 10 makes the query start at
        // offset 11. In reverse order the item stands at size() - currentIndex - 1, so the next
        // row at size() - currentIndex.
        int firstIndex = normalOrder ? (currentIndex + 1) : (size() - (currentIndex));

        // Not cached, we have to fetch the new buffer contents.
        SelectQuery query = getBaseQuery();
        // Rows are fetched from that offset in pages of ROW_BUF_SIZE, and at most ROW_BUF_SIZE of
        // them become the new buffer.
        query.setPageSize(ROW_BUF_SIZE);
        query.setFetchOffset(firstIndex);
        List<T> res = contextManager.getCayenneContext().performQuery(query);
        List<T> newBuffer;
        if (res.size() < ROW_BUF_SIZE)
        {
            newBuffer = res;
        }
        else
        {
            newBuffer = res.subList(0, ROW_BUF_SIZE);
        }
        // An empty result means the offset was past the last row, so there is no next item.
        if (newBuffer.size() > 0)
        {
            // The window is stored for the current direction, and its rows' forward indexes enter
            // idToIndex.
            setRowBuffer(newBuffer, firstIndex);

            T nextPojo = newBuffer.get(0);
            return getIdForPojo(nextPojo);
        }

        // Not found
        return null;
    }

    private List<T> getRowBuffer()
    {
        // Each direction keeps its own window because backward steps read the rows in reversed
        // query order.
        if (normalOrder)
        {
            return this.ascRowBuffer;
        }
        else
        {
            return this.descRowBuffer;
        }
    }

    private void setRowBuffer(List<T> list, int firstIndex)
    {
        if (normalOrder)
        {
            this.ascRowBuffer = list;

            // We also fill the id-cache when the rowbuffer changes
            // and allows fast back-and forward navigation within the main
            // cache
            for (int i = 0; i < list.size(); i++)
            {
                // Forward window: with firstIndex 11, rows get indexes 11, 12 and so on, up to 110
                // for a full window.
                this.idToIndex.put(getIdForPojo(list.get(i)), firstIndex + i);
            }

        }
        else
        {
            this.descRowBuffer = list;

            // Reverse window: firstIndex counts from the last row, so row i has forward index
            // size() - 1 - firstIndex - i. With 250 rows and firstIndex 240, the first row gets
            // 249 - 240 - 0 = 9, the row before forward index 10.
            int lastIndex = size() - 1;
            // We also fill the id-cache when the rowbuffer changes
            // and allows fast back-and forward navigation within the main
            // cache
            for (int i = 0; i < list.size(); i++)
            {
                this.idToIndex.put(getIdForPojo(list.get(i)), lastIndex - firstIndex - i);
            }
        }

    }

    // The previous item is the next item in reverse order. The first item has none; it is checked
    // in normal order, so the cached first and last ids stay as they are.
    @Override
    public Object prevItemId(Object itemId)
    {
        if (isFirstId(itemId))
        {
            return null;
        }
        // Flipping makes nextItemId use descRowBuffer and reversed queries; the flag is restored
        // before returning so later calls see the normal order again.
        normalOrder = !normalOrder;
        Object prev = nextItemId(itemId);
        normalOrder = !normalOrder;
        return prev;
    }

    @Override
    public Object addItemAt(int index) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Item addItemAt(int index, Object newItemId) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getIdByIndex(int index)
    {
        // The first index lookup fills the window starting at the requested index.
        if (indexRowBuffer == null)
        {
            resetIndexRowBuffer(index);
        }
        // A buffer starting at 100 with 100 rows serves index 130 from slot 30; index 205 lies
        // outside it, so the window is refetched starting at 205 and the row sits in slot 0.
        int indexInCache = index - indexRowBufferFirstIndex;
        if (indexInCache < 0 || indexInCache >= indexRowBuffer.size())
        {
            resetIndexRowBuffer(index);
            indexInCache = 0;
        }
        T pojo = indexRowBuffer.get(indexInCache);
        Object id = getIdForPojo(pojo);

        // Each index lookup also records its id, so indexOfId can answer it without a query.
        this.idToIndex.put(id, index);
        if (this.idToIndex.size() > ID_TO_INDEX_MAX_SIZE)
        {
            // Past 300 entries the earliest inserted id is dropped; putting an id that is already
            // present does not renew its place.
            this.idToIndex.remove(idToIndex.keySet().iterator().next());
        }
        return id;
    }

    private void resetIndexRowBuffer(int index)
    {
        // The window starts at the requested index: fetch offset index, up to ROW_BUF_SIZE rows,
        // resolved in pages of half that size.
        indexRowBufferFirstIndex = index;
        SelectQuery query = getBaseQuery();
        query.setFetchOffset(index);
        query.setPageSize(ROW_BUF_SIZE / 2);
        query.setFetchLimit(ROW_BUF_SIZE);
        indexRowBuffer = contextManager.getCayenneContext().performQuery(query);
    }

    @Override
    public int indexOfId(Object itemId)
    {
        // Cached indexes come from setRowBuffer, firstItemId and getIdByIndex; anything else falls
        // back to a search over the whole result.
        Integer index = this.idToIndex.get(itemId);
        if (index == null)
        {
            return slowIndexOfId(itemId);
        }
        else
        {
            return index;
        }
    }

    private int slowIndexOfId(Object itemId)
    {
        SelectQuery query = getBaseQuery();
        // The whole filtered, ordered result is searched with indexOf; page size 1 makes the
        // result a paginated list. An id not in the result gives -1.
        query.setPageSize(1);
        List<?> list = contextManager.getCayenneContext().performQuery(query);
        int index = list.indexOf(getPojoByID((ObjectId) itemId));
        // In reverse order the position counts from the last row; indexes are always forward ones.
        return (normalOrder || index == -1) ? index : size() - 1 - index;
    }

    @Override
    public Collection<String> getSortableContainerPropertyIds()
    {
        final ArrayList<String> propertyNames = new ArrayList<>();
        // Every mapped attribute and both kinds of relation are listed in the descriptor's visit
        // order; returning true keeps the visit going.
        getClassDescriptor().visitAllProperties(new PropertyVisitor()
        {
            @Override
            public boolean visitAttribute(AttributeProperty property)
            {
                propertyNames.add(property.getName());
                return true;
            }

            @Override
            public boolean visitToOne(ToOneProperty property)
            {
                propertyNames.add(property.getName());
                return true;
            }

            @Override
            public boolean visitToMany(ToManyProperty property)
            {
                propertyNames.add(property.getName());
                return true;
            }
        });
        // A new LinkedList is returned each time, so callers may modify it.
        LinkedList<String> propertyIds = new LinkedList<>();
        propertyIds.addAll(propertyNames);
        return propertyIds;
    }

    @Override
    public void sort(Object[] propertyId, boolean[] ascending)
    {
        // Only the caches are dropped and the orderings stored; unlike the filter methods, this
        // fires no item set change. The arrays are kept as passed, not copied.
        clearInternalCache();
        orderPropertyIds = propertyId;
        orderAscendings = ascending;
    }

    protected void clearInternalCache()
    {
        // Every position-based cache depends on filters and order, so all are reset together;
        // itemCache and addedProperties are kept.
        idToIndex.clear();
        indexRowBuffer = null;
        ascRowBuffer = null;
        descRowBuffer = null;
        firstId = null;
        lastId = null;
        size = null;
    }

    // One string filter on a mapped property, turned into a LIKE expression by getBaseExpression.
    class ContainerFilter
    {
        private final Object propertyId;
        private final String filterString;
        private final boolean onlyMatchPrefix;
        private final boolean ignoreCase;

        public ContainerFilter(Object propertyId, String filterString,
                               boolean ignoreCase, boolean onlyMatchPrefix)
        {
            this.propertyId = propertyId;
            this.ignoreCase = ignoreCase;
            // With ignoreCase the text is stored lowercased; filterString must not be null then.
            this.filterString = ignoreCase ? filterString.toLowerCase() : filterString;
            this.onlyMatchPrefix = onlyMatchPrefix;

        }
    }

    public void addContainerFilter(Object propertyId, String filterString, boolean ignoreCase, boolean onlyMatchPrefix)
    {
        // propertyId is cast to String here, so it must be a String; added properties are rejected
        // because the query can only filter mapped columns.
        if (addedProperties.containsKey((String) propertyId))
        {
            throw new UnsupportedOperationException("CayenneContainer does not support filtering properties"
                    + " not mapped by Cayenne");
        }
        if (filters == null)
        {
            filters = new HashSet<>();
        }
        ContainerFilter f = new ContainerFilter(propertyId, filterString,
                                                ignoreCase, onlyMatchPrefix);
        // ContainerFilter does not override equals, so adding the same filter twice stores two
        // entries.
        filters.add(f);
        // A new filter changes the row set, so caches drop and listeners are told.
        clearInternalCache();
        fireItemSetChange();
    }

    @Override
    public void removeAllContainerFilters()
    {
        if (filters != null)
        {
            // Null means no filter; caches drop and listeners are told only when filters existed.
            filters = null;
            clearInternalCache();
            fireItemSetChange();
        }
    }

    public void removeContainerFilters(Object propertyId)
    {
        if (filters != null)
        {
            Iterator<ContainerFilter> iterator = filters.iterator();
            while (iterator.hasNext())
            {
                ContainerFilter f = iterator.next();
                // Every filter on the property is removed, whatever its text; caches drop and
                // listeners are told even if none matched.
                if (f.propertyId.equals(propertyId))
                {
                    iterator.remove();
                }
            }
            clearInternalCache();
            fireItemSetChange();
        }
    }

    @Override
    public void addContainerFilter(Filter filter)
            throws UnsupportedFilterException
    {
        // Only SimpleStringFilter maps onto a LIKE filter; its property, text and flags pass
        // through to the four-argument form.
        if (filter instanceof SimpleStringFilter)
        {
            SimpleStringFilter sf = (SimpleStringFilter) filter;
            Object propertyId = sf.getPropertyId();
            boolean onlyMatchPrefix = sf.isOnlyMatchPrefix();
            boolean ignoreCase = sf.isIgnoreCase();
            String filterString = sf.getFilterString();
            addContainerFilter(propertyId, filterString, ignoreCase,
                               onlyMatchPrefix);

        }
        else
        {
            throw new UnsupportedFilterException("CayenneContainer only supports old style addContainerFilter"
                                                 + "(Object, String, boolean booblean) API. "
                                                 + "Support for this newer API maybe in upcoming versions.");
        }

    }

    @Override
    public void removeContainerFilter(Filter filter)
    {
        // Removal goes by property: every filter on the SimpleStringFilter's property is removed,
        // not only one with equal text; other filter types are ignored.
        if (filter instanceof SimpleStringFilter)
        {
            SimpleStringFilter sf = (SimpleStringFilter) filter;
            Object propertyId = sf.getPropertyId();
            removeContainerFilters(propertyId);

        }
    }

    // Supplies the Cayenne context that every query, lookup and commit of the container uses.
    public interface ContextManager
    {

        public ObjectContext getCayenneContext();
    }

}
