/*
 * Script of the admin UI stand-in of the CMS stand-in server (a plain stand-in, not the real admin UI). It builds
 * the shell, the apps (a content list with an action bar, the page editor, content editors in the current and the
 * legacy markup), dialogs and notifications, with the class names the library's page objects look up. While an
 * action is processed, window.vaadin.clients reports the UI busy until the action's effect is applied. In the page
 * editor's frame it handles the editor bars.
 */
(function () {
    'use strict';
    const ctx = '/' + location.pathname.split('/')[1];
    const ICON = {up: '\ue600', down: '\ue601', trash: '\ue602'};
    const BLOCK_TYPES = ['Text', 'Rich text'];
    let busy = 0;
    let ids = 0;

    function h(tag, attrs, ...children) {
        const element = document.createElement(tag);
        Object.entries(attrs || {}).filter(([, value]) => value != null).forEach(([name, value]) => name.startsWith('on')
            ? element.addEventListener(name.substring(2), value)
            : element.setAttribute(name, value));
        children.flat(Infinity).filter(c => c != null).forEach(c => element.append(c));
        return element;
    }

    async function data(workspace, path, depth) {
        const response = await fetch(`${ctx}/.magnolia/admincentral/data?workspace=${encodeURIComponent(workspace)}`
            + `&path=${encodeURIComponent(path)}&depth=${depth}`);
        return response.ok ? response.json() : null;
    }

    async function run(action) {
        const response = await fetch(`${ctx}/.magnolia/admincentral/action`, {method: 'POST', body: JSON.stringify(action)});
        return response.json();
    }

    if (document.body.classList.contains('edit-mode')) {
        document.head.append(h('style', {}, '.mgnlEditorBar { background: #ddd; padding: 2px; cursor: pointer; }'
            + ' .editorIcon { display: inline-block; width: 14px; height: 14px; border: 1px solid #666; margin: 1px; }'
            + ' .focus { background: #cde; } .moving { outline: 2px dashed orange; }'));
        document.body.addEventListener('click', async event => {
            const bar = event.target.closest('.mgnlEditorBar');
            if (!bar) {
                return;
            }
            document.querySelectorAll('.mgnlEditorBar.focus').forEach(b => b.classList.remove('focus'));
            bar.classList.add('focus');
            const icon = event.target.closest('.editorIcon');
            if (icon && icon.classList.contains('icon-add')) {
                const name = bar.querySelector('.mgnlEditorBarLabel').textContent;
                await run({action: 'addArea', workspace: 'website', path: document.body.dataset.path, name});
                location.reload();
            } else if (icon && icon.classList.contains('icon-edit')) {
                top.standin.editDialog('website', bar.parentElement.dataset.path);
            } else if (icon && icon.classList.contains('icon-move')) {
                bar.classList.add('moving');
            }
        });
        return;
    }

    window.vaadin = {clients: {standin: {isActive: () => busy > 0}}};
    const overlays = document.querySelector('.overlays');
    const viewport = document.querySelector('.viewport');

    /** Applies the effect after the UI's busy period, as after a server round trip. */
    function act(effect) {
        busy++;
        return new Promise(resolve => setTimeout(resolve, 400))
            .then(effect)
            .catch(error => notify(String(error), true))
            .finally(() => busy--);
    }

    function notify(message, error) {
        const notification = h('div', {class: 'v-Notification' + (error ? ' error' : '')},
            h('div', {class: 'v-Notification-caption'}, message));
        notification.addEventListener('click', () => notification.remove());
        document.querySelector('.notifications').append(notification);
    }

    function report(result) {
        notify(result.error || result.message, !!result.error);
    }

    function button(label, onclick, cssClass) {
        return h('div', {class: 'v-button ' + (cssClass || ''), role: 'button', onclick}, label);
    }

    function openWindow(caption, cssClass, ...content) {
        const dialog = h('div', {class: 'v-window ' + cssClass}, h('div', {class: 'dialog-header'}, caption), content,
            button('Cancel', () => dialog.remove()));
        overlays.append(dialog);
        return dialog;
    }

    function caption(label) {
        return h('div', {class: 'v-caption'}, label);
    }

    function field(label, ...content) {
        return h('div', {class: 'v-slot v-has-caption'}, caption(label), content);
    }

    function textField(label, value, property) {
        return field(label, h('input', {type: 'text', class: 'v-textfield', value: value || '', 'data-property': property}));
    }

    function stringProperty(name, value) {
        return {name, type: 'String', multiple: Array.isArray(value), values: [].concat(value)};
    }

    /** The properties the container's fields hold, in the REST API's form: a multi field gives all its values. */
    function formProperties(container) {
        return [...container.querySelectorAll('[data-property]')].map(element => stringProperty(element.dataset.property,
            element.classList.contains('v-select-optiongroup') ? element.querySelector('input:checked + label').textContent
                : element.value !== undefined ? element.value : [...element.querySelectorAll('input')].map(input => input.value)));
    }

    async function editDialog(workspace, path) {
        const node = await data(workspace, path, 0);
        const dialog = openWindow(node.name, 'dialog',
            h('div', {class: 'form-tabsheet'}, h('div', {class: 'v-tabsheet-tabitem'},
                h('div', {class: 'v-caption'}, h('span', {class: 'v-captiontext'}, 'Properties')))),
            h('div', {class: 'v-formlayout'},
                Object.entries(node.properties).filter(([name, value]) => !name.includes(':') && typeof value === 'string')
                    .map(([name, value]) => textField(name, value, name)),
                field('Link', h('input', {type: 'text'}), button('Choose…', () => act(() => openWindow('Link', 'chooser',
                    h('div', {class: 'chooser-content'}, 'Choose an item')))))),
            button('Save', () => act(async () => {
                const properties = formProperties(dialog);
                dialog.remove();
                report(await run({action: 'save', workspace, path, properties}));
            })));
    }

    window.standin = {editDialog: (workspace, path) => act(() => editDialog(workspace, path))};

    function alertDialog(workspace, node) {
        const dialog = h('div', {class: 'v-window'}, h('div', {class: 'dialog-root alert'},
            h('div', {class: 'dialog-header'}, `Delete ${node.name}?`),
            button('Delete', () => act(async () => {
                dialog.remove();
                report(await run({action: 'delete', workspace, path: node.path}));
                await route();
            })),
            button('Cancel', () => dialog.remove())));
        overlays.append(dialog);
    }

    function actionBar(actions) {
        return h('div', {class: 'v-actionbar'}, h('ul', {}, actions.map(([label, handler]) =>
            h('li', {class: 'v-action', onclick: event => event.currentTarget.classList.contains('v-disabled') || act(handler)},
                h('span', {class: 'v-text'}, label)))));
    }

    function combo(cssClass, options) {
        const input = h('input', {type: 'text', readonly: '', value: options[0]});
        return h('div', {class: 'v-filterselect ' + cssClass}, input, h('div', {class: 'v-filterselect-button', onclick: () => act(() => {
            const popup = h('div', {class: 'v-filterselect-suggestpopup'}, h('table', {}, h('tbody', {}, options.map(option =>
                h('tr', {}, h('td', {onclick: () => { input.value = option; popup.remove(); }}, h('span', {}, option)))))));
            overlays.append(popup);
        })}, '▾'));
    }

    function optionGroup(options, onSelect, selected) {
        const name = 'radio' + (++ids);
        const group = h('div', {class: 'v-select-optiongroup'}, options.map((option, index) => h('span', {class: 'v-radiobutton'},
            h('input', Object.assign({type: 'radio', name, id: name + '-' + index}, index === (selected || 0) ? {checked: ''} : {})),
            h('label', {for: name + '-' + index}, option))));
        group.addEventListener('change', event => act(() => {
            const inputs = [...group.querySelectorAll('input')];
            inputs.forEach(input => input.toggleAttribute('checked', input === event.target));
            onSelect && onSelect(inputs.indexOf(event.target));
        }));
        return group;
    }

    function switchable(label, options, properties) {
        const property = label.toLowerCase();
        const selected = Math.max(0, options.indexOf(properties[property]));
        const fields = options.map(option => textField(option + ' value', properties[property + option], property + option));
        fields.forEach((f, index) => f.hidden = index !== selected);
        const group = optionGroup(options, chosen => fields.forEach((f, index) => f.hidden = index !== chosen), selected);
        group.dataset.property = property;
        return field(label, group, fields);
    }

    function checkbox(label) {
        const id = 'check' + (++ids);
        return h('span', {class: 'v-checkbox'}, h('input', {type: 'checkbox', id}), h('label', {for: id}, label));
    }

    function collapsible(label, ...content) {
        const collapsibleField = h('div', {class: 'collapsible-field'});
        collapsibleField.append(h('div', {class: 'collapsible-caption', onclick: () => act(() => collapsibleField.classList.toggle('expanded'))}, label),
            h('div', {class: 'collapsible-content'}, content));
        return collapsibleField;
    }

    function moveEntry(entry, direction) {
        const sibling = direction < 0 ? entry.previousElementSibling : entry.nextElementSibling;
        if (sibling && sibling.className === entry.className) {
            direction < 0 ? sibling.before(entry) : sibling.after(entry);
        }
    }

    function icons(entry) {
        return [[ICON.up, -1], [ICON.down, 1], [ICON.trash, 0]].map(([glyph, direction]) => h('div', {class: 'v-slot v-slot-icon'},
            h('div', {class: 'icon', role: 'button', onclick: () => act(() => direction ? moveEntry(entry, direction) : entry.remove())}, glyph)));
    }

    function multiEntry(value) {
        const slot = h('div', {class: 'v-slot v-slot-multi-form-entry'});
        slot.append(h('div', {class: 'multi-form-entry'}, h('input', {type: 'text', value}), icons(slot)));
        return slot;
    }

    function multiField(values, property) {
        const add = h('div', {class: 'v-slot v-slot-add'}, button('Add', () => act(() => add.before(multiEntry('')))));
        return h('div', {class: 'multi-form-view', 'data-property': property}, values.map(value => multiEntry(value)), add);
    }

    function legacyMultiEntry(value) {
        const slot = h('div', {class: 'v-slot'});
        slot.append(h('div', {class: 'v-layout'}, h('input', {type: 'text', value}), icons(slot)));
        return slot;
    }

    function legacyMultiField(values, property) {
        const layout = h('div', {class: 'v-layout'}, values.map(value => legacyMultiEntry(value)));
        return h('div', {class: 'multifield', 'data-property': property}, layout, h('div', {class: 'v-slot v-slot-add'}, button('Add', () => act(() => layout.append(legacyMultiEntry(''))))));
    }

    function blockContent(type, legacy, text) {
        if (type === 'Rich text') {
            const editable = h('div', {class: 'cke_editable', contenteditable: 'true'}, text);
            const content = h('div', {class: 'content'}, editable);
            return [h('div', {id: 'block' + (++ids) + '-toolbar-container'}, ['bold', 'italic'].map(command =>
                h('a', {class: 'cke_button cke_button__' + command, onclick: () => editable.classList.toggle(command)}, command))),
                legacy ? content : h('div', {class: 'multi-form-entry-content content-block'}, h('table', {}, h('tbody', {}, h('tr', {}, h('td', {}, content)))))];
        }
        const blockField = (label, ...content) => legacy
            ? h('div', {class: 'v-slot v-has-caption'}, h('div', {class: 'v-caption'}, h('span', {class: 'v-captiontext'}, label)), content)
            : field(label, content);
        return [blockField('Heading', h('input', {type: 'text'})), blockField('Text', h('textarea', {}, text)), blockField('Style', combo('', ['Plain', 'Quote', 'Note'])),
            h('div', {class: 'v-customcomponent'}, checkbox('Highlighted')), blockField('Alignment', optionGroup(['Left', 'Right']))];
    }

    function blockMenu(add, legacy) {
        const choose = type => act(() => {
            popup.remove();
            add(type);
        });
        const items = BLOCK_TYPES.map(type => legacy
            ? h('div', {class: 'inline-picker-button'}, h('span', {onclick: () => choose(type)}, type))
            : h('span', {onclick: () => choose(type)}, type));
        const popup = h('div', {class: 'popupContent'}, legacy ? items : h('div', {class: 'block-menu'}, items));
        overlays.append(popup);
    }

    function block(type, text) {
        const slot = h('div', {class: 'v-slot v-slot-multi-form-entry', 'data-block': type});
        slot.append(h('div', {class: 'multi-form-entry'}, blockContent(type, false, text), icons(slot),
            h('div', {class: 'v-slot v-slot-block-buttons-layout'}, h('div', {class: 'block-buttons-layout'},
                h('div', {class: 'block-menu v-button', onclick: () => act(() => blockMenu(added => slot.after(block(added)), false))}, '+')))));
        return slot;
    }

    function legacyBlock(type, text) {
        const entry = h('div', {class: 'content-block', 'data-block': type});
        const control = (cssClass, glyph, effect) => h('div', {class: cssClass, onclick: () => act(effect)}, glyph);
        entry.append(control('moveup-button', '▲', () => moveEntry(entry, -1)), control('movedown-button', '▼', () => moveEntry(entry, 1)),
            control('remove-button', '✕', () => entry.remove()), ...blockContent(type, true, text),
            h('div', {class: 'add-block-control'}, h('div', {class: 'block-picker-button',
                onclick: () => act(() => blockMenu(added => entry.after(legacyBlock(added)), true))}, '+')));
        return entry;
    }

    /** Each field shows the node's property of its name; the blocks are the children of the node's "blocks" child. */
    function contentEditor(node, legacy, close, workspace) {
        const p = node.properties;
        const links = [].concat(p.links || []);
        const blocks = ((node.children.find(child => child.name === 'blocks') || {}).children || []).map(child => child.properties);
        const form = h('div', {class: 'v-formlayout'}, legacy ? [
            textField('Title', p.title, 'title'),
            field('Links', legacyMultiField(links, 'links')),
            h('div', {class: 'content-editor-body root-layout'}, blocks.map(b => legacyBlock(b.type, b.text)))
        ] : [
            textField('Title', p.title, 'title'),
            h('div', {class: 'v-form-field-container'}, h('div', {class: 'v-form-field-label'}, 'Subtitle'),
                h('input', {type: 'text', value: p.subtitle || '', 'data-property': 'subtitle'})),
            field('Summary', h('textarea', {'data-property': 'summary'}, p.summary || '')),
            field('Address', h('div', {class: 'v-layout'}, textField('City', p.addressCity, 'addressCity'))),
            field('Billing', h('div', {class: 'v-layout'}, textField('City', p.billingCity, 'billingCity'))),
            switchable('Kind', ['Internal', 'External'], p),
            field('Links', multiField(links, 'links')),
            collapsible('More', textField('Note', p.note, 'note')),
            h('div', {class: 'multi-form-view content-detail-blocks'}, blocks.map(b => block(b.type, b.text)))
        ]);
        const blockNodes = () => [...form.querySelectorAll('[data-block]')].map((b, index) => ({name: String(index), properties: [
            stringProperty('type', b.dataset.block),
            stringProperty('text', b.querySelector('.cke_editable') ? b.querySelector('.cke_editable').textContent : b.querySelector('textarea').value)]}));
        const save = async () => report(await run({action: 'save', workspace, path: node.path, properties: formProperties(form),
            blocks: {name: 'blocks', nodes: blockNodes()}}));
        return h('div', {class: 'content-editor'}, form,
            h('div', {class: 'v-slot v-slot-footer'}, h('div', {class: 'footer'},
                button('Save', () => act(save), 'action-button'),
                button('Cancel', close, 'action-button'))));
    }

    async function pageEditor(node) {
        const status = h('span', {class: 'activation-status'}, '●');
        const publishing = action => async () => {
            report(await run({action, workspace: 'website', path: node.path}));
            await refresh();
        };
        const bar = actionBar([['Publish', publishing('publish')], ['Unpublish', publishing('unpublish')]]);
        async function refresh() {
            const current = await data('website', node.path, 0);
            status.className = 'activation-status icon-status-' + {PUBLISHED: 'green', UNPUBLISHED: 'red', MODIFIED: 'orange'}[current.status];
            bar.querySelectorAll('.v-action').forEach(action => action.classList.toggle('v-disabled',
                action.textContent === 'Publish' ? current.status === 'PUBLISHED' : current.status === 'UNPUBLISHED'));
        }
        await refresh();
        const polling = setInterval(() => document.contains(status) ? refresh() : clearInterval(polling), 1000);
        return h('div', {class: 'pageeditor'}, bar,
            h('div', {class: 'statusbar'}, combo('language-selector', ['English', 'German', 'French']), combo('variant-selector', ['Original', 'Mobile']), status),
            h('iframe', {class: 'gwt-Frame', src: ctx + node.path + '.html?editMode=true'}));
    }

    const APPS = {
        pages: {label: 'Pages', workspace: 'website', actions: ['Edit', 'Delete'], detail: pageEditor},
        assets: {label: 'Assets', workspace: 'dam', actions: ['Edit', 'Delete', 'Edit image']},
        stories: {label: 'Stories', workspace: 'stories', actions: ['Edit', 'Delete'], detail: (node, close, workspace) => contentEditor(node, false, close, workspace)},
        'legacy-stories': {label: 'Legacy stories', workspace: 'stories', actions: ['Edit', 'Delete'], detail: (node, close, workspace) => contentEditor(node, true, close, workspace)}
    };

    async function browser(app) {
        const root = await data(app.workspace, '/', 1);
        const nodes = root ? root.children : [];
        const rows = nodes.map(node => h('tr', {class: 'v-table-row', 'data-path': node.path, onclick: event => {
            rows.forEach(row => row.classList.remove('v-selected'));
            event.currentTarget.classList.add('v-selected');
        }}, h('td', {class: 'v-table-cell-content'}, node.name), h('td', {}, node.title), h('td', {}, node.status)));
        const handlers = {
            'Edit': node => editDialog(app.workspace, node.path),
            'Delete': node => alertDialog(app.workspace, node),
            'Edit image': node => openWindow(node.name, 'media', h('div', {class: 'media-editor'}, node.name))
        };
        return h('div', {class: 'browser'}, h('table', {class: 'v-table'}, h('tbody', {}, rows)),
            actionBar(app.actions.map(label => [label, () => {
                const selected = rows.findIndex(row => row.classList.contains('v-selected'));
                return selected < 0 ? notify('Select an item first', true) : handlers[label](nodes[selected]);
            }])));
    }

    function tab(label, close) {
        return h('div', {class: 'v-tabsheet-tabitemcell'}, h('div', {class: 'v-tabsheet-tabitem'}, h('div', {class: 'v-caption'},
            h('span', {class: 'v-captiontext'}, label), close ? h('span', {class: 'v-tabsheet-caption-close', onclick: close}, '×') : null)));
    }

    /** Opens the app of the URL fragment: #app:NAME, or #app:NAME:detail;PATH for its detail sub-app. */
    async function route() {
        busy++;
        try {
            overlays.replaceChildren();
            viewport.replaceChildren();
            const match = /^#app:([^:;]+)(?::detail;(.*))?$/.exec(decodeURIComponent(location.hash));
            const app = match && APPS[match[1]];
            if (!app) {
                return;
            }
            const close = () => location.hash = '#app:' + match[1];
            const tabs = h('div', {class: 'v-tabsheet-tabs v-tabsheet-tabs-app'}, tab(app.label));
            const content = h('div', {class: 'v-tabsheet-content'});
            viewport.append(h('div', {class: 'app'}, tabs, content));
            const node = match[2] && app.detail && await data(app.workspace, match[2], 2);
            if (node) {
                tabs.append(tab(app.workspace === 'website' ? node.title : node.name, close));
                content.append(await app.detail(node, close, app.workspace));
            } else {
                content.append(await browser(app));
            }
        } finally {
            busy--;
        }
    }

    Object.entries(APPS).forEach(([name, app]) => document.querySelector('.app-launcher')
        .append(h('a', {class: 'app-tile', href: '#app:' + name}, app.label)));
    document.querySelector('.user-menu').addEventListener('click', () => act(() => overlays.append(h('div', {class: 'v-menubar-popup'},
        h('span', {class: 'v-menubar-menuitem', onclick: () => location.href = ctx + '/.magnolia/login'}, 'Log out')))));
    window.addEventListener('hashchange', route);
    route();
}());
